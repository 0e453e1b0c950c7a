/*
 * Copies the APK of each newly installed package into a backup folder when the auto preference is
 * on. onReceive takes the package name from the broadcast data, looks up its label and version,
 * and picks a folder from AppPreferences or from StoragePaths. It then checks that the target file
 * stays inside that folder, creates the folder if needed and copies the APK through file channels.
 * Removal broadcasts and other actions do nothing; copy errors are printed and shown in a long
 * toast.
 */
package us.renmeto.appbackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import us.lanlelin.prefs.AppPreferences;

/**
 * BroadcastReceiver to receive package events: we are interested to save all
 * newly installed apks.
 */
public class PackageChangeReceiver extends BroadcastReceiver {

	/**
	 * Read again on each added-package broadcast, so the current auto setting is used.
	 */
	private SharedPreferences prefs;
	private boolean autoBackup = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		Uri data = intent.getData();
		boolean externalExists = false;
		String action = intent.getAction();
		// The package name is taken from the scheme-specific part of the broadcast's data URI.
		String packageName = data.getEncodedSchemeSpecificPart();

		if (Intent.ACTION_PACKAGE_REMOVED.equalsIgnoreCase(action)) {
			// app removed
		} else if (Intent.ACTION_PACKAGE_ADDED.equalsIgnoreCase(action)) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			autoBackup = prefs.getBoolean("auto", false);
			if(autoBackup){

			final String appLabel = getAppLabel(context, packageName);
			Log.e("new", "app installed '" + packageName);
			PackageManager pm = context.getPackageManager();
			PackageInfo info = null;
			try {
				// A failed lookup leaves info null, and then nothing is copied.
				info = pm.getPackageInfo(packageName,
						PackageManager.GET_UNINSTALLED_PACKAGES);
			} catch (NameNotFoundException e) {
				// ignore
			}

			String newName = null;
			if (info != null) {
				final String installedApk = info.applicationInfo.sourceDir;
				// For example, label Notes and version 1.2 give "Notes 1.2.apk"; a null
				// versionName becomes the text null.
				newName = String.format("%s %s.apk", appLabel,
						info.versionName);

				// externalExists becomes true if any path contains "external", ignoring case.
				for (String path : StoragePaths.paths) {
					if (path.toLowerCase().contains("external"))
						externalExists = true;
					System.out.println(path);
				}

				String dirPath = AppPreferences.getBackupDirectory(context);

				// With no configured folder, Appbackup_restore goes under the last StoragePaths
				// root when an external path exists, else under the primary external storage
				// directory.
				if (dirPath == null) {
					if (externalExists)
						dirPath = StoragePaths.roots[StoragePaths.roots.length - 1]
								+ "/Appbackup_restore";
					else
						dirPath = Environment.getExternalStorageDirectory()
								+ "/Appbackup_restore";
				}

				final File savePath = new File(dirPath);

				File dest = new File(savePath, newName);
				File source = new File(installedApk);
				try {
					// The name comes from another app's label and version and may contain path
					// parts, so it is checked before anything is written.
					if (!isInsideDirectory(savePath, dest))
						throw new IOException("Invalid file name " + newName);

					final File parent = dest.getParentFile();
					if (parent != null && !parent.exists()) {
						if (!parent.mkdirs())
							throw new IOException(
									"Cannot create dir "
											+ parent.getAbsolutePath());
					}

					Toast.makeText(
							context,
							String.format("app has been saved as %s", dirPath + "/" + newName),
							Toast.LENGTH_SHORT).show();

					// Both are closed, on an error too.
					try (FileChannel inChannel = new FileInputStream(source)
							.getChannel();
							FileChannel outChannel = new FileOutputStream(dest)
									.getChannel()) {
						// Copies the whole file in one transfer from offset 0; an existing file at
						// dest is truncated by FileOutputStream first.
						outChannel.transferFrom(inChannel, 0, inChannel.size());
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(context, e.toString(), Toast.LENGTH_LONG)
							.show();
				} catch (final IOException e) {
					e.printStackTrace();
					Toast.makeText(context, e.toString(), Toast.LENGTH_LONG)
							.show();
				}

			}
			}
		}
	}

	/**
	 * Checks whether the given file resolves to a location within the given
	 * directory.
	 */
	private static boolean isInsideDirectory(File dir, File file)
			throws IOException {
		// Resolving dir/. gives the folder's canonical path, and the trailing separator stops a
		// sibling such as Appbackup_restore2 from passing. For example, ../x.apk under
		// /sdcard/Appbackup_restore resolves to /sdcard/x.apk and is rejected.
		String dirPath = new File(dir, ".").getCanonicalPath();
		if (!dirPath.endsWith(File.separator))
			dirPath = dirPath + File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}

	/**
	 * Get the application label name by its packageName
	 * 
	 * @param packageName
	 *            Package to find the label
	 * @param context
	 *            Context to access the package manager
	 * @return the label name of the application
	 */
	private static String getAppLabel(Context context, String packageName) {
		ApplicationInfo info = null;
		String label;
		PackageManager pm = context.getPackageManager();
		try {
			info = pm.getApplicationInfo(packageName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
		} catch (final NameNotFoundException e) {
			// ignore
		}
		// Uses "(unknown)" when the lookup fails. A styled label gives its plain text.
		label = (info != null ? pm.getApplicationLabel(info) : "(unknown)").toString();
		return label;
	}

}
