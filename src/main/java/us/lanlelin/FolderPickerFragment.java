/*
 * Lets the user walk directories, starting at external storage, and choose one as a folder. The
 * list shows the sorted subdirectories of currentDir, with a "..." row first when a parent exists.
 * Each tap on a row changes currentDir, lists it again, and rewrites the title and items of the
 * open dialog. The positive button hands currentDir to the host activity, which must implement
 * FolderSelectedListener.
 */
package us.lanlelin;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import us.renmeto.appbackup.R;

public final class FolderPickerFragment extends DialogFragment
		implements MaterialDialog.ListCallback {

	/**
	 * Taken from the host activity in onAttach; an activity that does not implement the interface
	 * fails the cast there.
	 */
	private FolderSelectedListener listener;
	/**
	 * True when list row 0 is the "..." parent entry, which shifts every directory row down by
	 * one.
	 */
	private boolean hasParentEntry = true;
	private final MaterialDialog.ButtonCallback dialogCallback = new MaterialDialog.ButtonCallback() {

		@Override
		public final void onPositive(MaterialDialog dialog) {
			dialog.dismiss();
			// Reports whichever directory is shown when the button is pressed, not a tapped row.
			listener.onFolderSelected(currentDir);
		}

		@Override
		public final void onNegative(MaterialDialog dialog) {
			dialog.dismiss();
		}
	};
	/**
	 * Fields initialise in the order they are written, so currentDir is set before the next line
	 * lists it.
	 */
	private File currentDir = Environment.getExternalStorageDirectory();
	private File[] subDirs = listSubDirectories();

	private String[] getDirectoryNames() {
		// One extra slot is added for the "..." entry.
		String[] dirNames = new String[hasParentEntry
				? subDirs.length + 1
						: subDirs.length];
		if (hasParentEntry) {
			dirNames[0] = "...";
		}
		for (int i = 0; i < subDirs.length; i++) {
			dirNames[hasParentEntry ? i + 1 : i] = subDirs[i].getName();
		}
		return dirNames;
	}

	private File[] listSubDirectories() {
		File[] sub = currentDir.listFiles();
		List<File> subDirList = new ArrayList<File>();
		// unreadable directories yield no entries
		if (sub != null) {
			for (File file : sub) {
				if (file.isDirectory()) {
					subDirList.add(file);
				}
			}
		}
		// Compares names with String.compareTo, which is case-sensitive, so "Z" sorts before "a".
		Collections.sort(subDirList, new NameComparator());
		return subDirList.toArray(new File[subDirList.size()]);
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		return new MaterialDialog.Builder(getActivity())
				.title(currentDir.getAbsolutePath())
				.items(getDirectoryNames())
				.itemsCallback(this)
				.callback(dialogCallback)
				.autoDismiss(false)
				.positiveText(R.string.choose_backup_folder)
				.negativeText(android.R.string.cancel)
				.build();
	}

	@Override
	public final void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence text) {
		if (hasParentEntry && which == 0) {
			// up
			currentDir = currentDir.getParentFile();
			// The parent entry disappears at the top, where getParent returns null.
			hasParentEntry = currentDir.getParent() != null;
		} else {
			// With the parent entry shown, tapping row 3 opens subDirs[2].
			int offset = hasParentEntry ? 1 : 0;
			// enter
			currentDir = subDirs[which - offset];
			// Any directory entered from a listing has the listed directory as its parent.
			hasParentEntry = true;
		}
		subDirs = listSubDirectories();
		// The open dialog is updated in place, so its buttons and callbacks stay as they were.
		MaterialDialog dialog = (MaterialDialog) getDialog();
		dialog.setTitle(currentDir.getAbsolutePath());
		dialog.setItems(getDirectoryNames());
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (FolderSelectedListener) activity;
	}

	public interface FolderSelectedListener {
		void onFolderSelected(File folder);
	}

	/**
	 * Raw Comparator over Files, ordering them by name only.
	 */
	private static final class NameComparator implements Comparator {

		@Override
		public final int compare(Object object1, Object object2) {
			File file1 = (File) object1;
			File file2 = (File) object2;
			return file1.getName().compareTo(file2.getName());
		}
	}
}
