/*
 * Handles the two buttons of the move-suggestion dialog. The positive button creates and shows the
 * moving dialog in fragment.restoreDialog, then starts the fragment's RestoreTask, which needs
 * that dialog for its progress updates. The negative button opens a mail chooser carrying the
 * string the receiver passed in, which is the old backup folder path.
 */
package us.lanlelin.backup;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;

import us.lanlelin.prefs.DeviceHelper;
import us.lanlelin.progress.MovingDialogFragment;
import us.renmeto.appbackup.AppEntry;

final class MoveToStorageDialogCallback extends MaterialDialog.ButtonCallback {
	MoveToStorageDialogCallback(AppListFragment fragment,
			final String message) {
		this.fragment = fragment;
		this.message = message;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onPositive(MaterialDialog dialog) {
		// The dialog is stored on the fragment before the task starts, because RestoreTask reads
		// restoreDialog without a null check.
		FragmentManager fm = fragment.activity.getSupportFragmentManager();
		fragment.restoreDialog = new MovingDialogFragment();
		fragment.restoreDialog.show(fm, "Please Wait");
		// From Honeycomb on, the thread pool runs the task instead of the serial default executor.
		if (DeviceHelper.isHoneycombOrAbove())
			fragment.new RestoreTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new AppEntry[0]);
		else

			fragment.new RestoreTask().execute(new AppEntry[0]);
	}

	@Override
	public final void onNegative(MaterialDialog dialog) {
		Intent emailIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		emailIntent
				.putExtra(
						android.content.Intent.EXTRA_EMAIL,
						new String[] { "developer@mail.example" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				"Move backup Apps");
		// The mail body is the constructor's message argument, which the receiver passes as the
		// old folder path.
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		emailIntent.setType("text/html");
		fragment.startActivity(Intent.createChooser(emailIntent, "Send Mail"));
	}

	private final String message;
	final AppListFragment fragment;
}
