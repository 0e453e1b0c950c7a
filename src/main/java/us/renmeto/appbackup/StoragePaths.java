/*
 * Gathers candidate storage mount paths once, when the class loads, and resolves each into the
 * same index of roots. useRemovableStorage may then point AppBackup's folder at the last root and
 * turn automatic backup on.
 */
package us.renmeto.appbackup;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's storage mount paths, the primary external storage first and then each
 * SECONDARY_STORAGE entry, and the folder each one resolves to, found once.
 */
public final class StoragePaths {

	public static final String[] paths;
	public static final String[] roots;

	static {
		List<String> found = new ArrayList<String>();
		found.add(Environment.getExternalStorageDirectory().getPath());
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			// SECONDARY_STORAGE joins several paths with the path separator, ':' on Android; the
			// empty pieces left by doubled or trailing separators are skipped.
			for (String path : secondary.split(File.pathSeparator)) {
				if (path.length() != 0) {
					found.add(path);
				}
			}
		}
		paths = found.toArray(new String[found.size()]);
		roots = new String[paths.length];
		for (int i = 0; i < paths.length; i++) {
			try {
				// The canonical path resolves symbolic links, so a mount path that is a link is
				// stored as its target; if that fails the absolute path is kept, so roots never
				// holds a null.
				roots[i] = new File(paths[i]).getCanonicalPath();
			} catch (IOException e) {
				roots[i] = new File(paths[i]).getAbsolutePath();
			}
		}
	}

	/**
	 * PackageChangeReceiver's rule: when a path contains "external", the last root is the
	 * removable storage, which then holds the backups.
	 */
	public static void useRemovableStorage() {
		for (String path : paths) {
			if (path.toLowerCase().contains("external")) {
				// roots has the same order as paths, so the last root comes from the last
				// SECONDARY_STORAGE entry, or from the primary storage when there are none.
				AppBackup.cachedFolder = roots[roots.length - 1];
				AppBackup.autoBackupEnabled = true;
			}
		}
	}
}
