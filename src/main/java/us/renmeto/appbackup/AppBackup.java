/*
 * Keeps shared, static lists of installed apps and backed-up apk files. It schedules and runs a
 * background job that copies apk files into a backup folder, and shows two error dialogs that can
 * open a mail chooser. loadInstalledApps first fills selectedApps by reading every apk in the
 * backup folder, then fills installedApps from the package manager. An installed entry whose
 * package name and version code match a backup is marked backed up, and so is that backup.
 * selectApp builds paths from backupFolder, which is set only during loading, so loading must come
 * first. runBackupTask starts CopyTask, which stops the given service when done.
 */
package us.renmeto.appbackup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import us.lanlelin.prefs.AppPreferences;
import us.lanlelin.prefs.DeviceHelper;

public final class AppBackup {

	/**
	 * Reads the density factor of the activity's default display, which is 1.0 on a baseline 160
	 * dpi screen and 2.0 on one with twice that pixel density.
	 */
	public static float getScreenDensity(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.density;
	}

	public static int toIconPixels(float density) {
		// Scales a 30-unit icon size by density and rounds up. A density of 1.5 gives ceil(45.0) =
		// 45 pixels, and 1.33 gives ceil(39.9) = 40.
		return (int) Math.ceil(density * 30);

	}

	public static boolean autoBackupEnabled = false;

	/**
	 * Repeats every `days` days, with the first run one full period from now. INTERVAL_DAY is
	 * a long, which keeps the product out of int overflow: 30 days is 2,592,000,000 ms, which is past
	 * Integer.MAX_VALUE.
	 */
	public static void scheduleAutoBackup(int days, Context context) {
		long gapMs = AlarmManager.INTERVAL_DAY * days;

		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent myIntent = new Intent(context, AutoBackupService.class);
		// Request code 0 and the same service intent are used again in cancelAutoBackup, so both
		// calls resolve to the same PendingIntent. FLAG_UPDATE_CURRENT reuses an existing one
		// instead of making a second.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// RTC_WAKEUP counts the trigger time in wall-clock milliseconds and wakes the device. For
		// example, days = 7 fires first 604,800,000 ms from now and then every 604,800,000 ms. A
		// new call replaces any earlier alarm set with the same PendingIntent.
		mgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + gapMs, gapMs, pendingIntent);
	}

	public static void cancelAutoBackup(Context context) {
		Intent myIntent = new Intent(context, AutoBackupService.class);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The intent is built exactly as in scheduleAutoBackup because cancel matches by
		// PendingIntent equality; a different intent or request code would leave the alarm
		// running.
		alarmManager.cancel(pendingIntent);
	}

	public static String cachedFolder;

	/**
	 * Backup directory read from preferences on each loadBackedUpApps call. It is null until that
	 * method first runs, and selectApp builds apk paths from it.
	 */
	static String backupFolder;

	/**
	 * Synchronized with addInstalledApp and removeAppByPackage, which the tabs' receivers call on
	 * the main thread, so neither runs between the clear and the refill here.
	 */
	@SuppressLint("NewApi")
	public static synchronized List<AppEntry> loadInstalledApps(boolean includeSysApps, final Context context) {
		// selectedApps is cleared here and then replaced outright by the new list loadBackedUpApps
		// builds, so a caller still holding the old list sees it empty.
		installedApps.clear();
		selectedApps.clear();

		final PackageManager pm = context.getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		AppEntry newInfo;
		ApplicationInfo appInfo;
		int apiLevel = Build.VERSION.SDK_INT;
		Iterator<PackageInfo> iter = packs.iterator();

		long start = new Date().getTime();
		System.out.println("Start: " + start);

		// Backups are read before the install loop so each installed package can be matched
		// against them.
		selectedApps = loadBackedUpApps(context, pm);

		while (iter.hasNext()) {
			PackageInfo pi = iter.next();
			appInfo = pi.applicationInfo;

			/**
			 * Skip system apps if they shall not be included
			 */
			if (!includeSysApps && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1)
				continue;

			newInfo = new AppEntry();

			newInfo.setLabel(pi.applicationInfo.loadLabel(pm).toString());
			newInfo.setPackageName(pi.packageName);
			newInfo.setVersionName(pi.versionName);
			newInfo.setVersionCode(pi.versionCode);
			newInfo.setApkPath(pi.applicationInfo.publicSourceDir);
			// Starts false and turns true only through the match below.
			newInfo.setBackedUp(false);

			// Check for backed up
			try {
				if (selectedApps != null && selectedApps.size() != 0)
					for (AppEntry app : selectedApps) {
						// A match needs the same package name, ignoring case, and the same version
						// code, so a backup of version 12 does not mark an installed version 13.
						// Every matching backup is marked, so two apk files of the same version
						// both turn true.
						if (app.getPackageName().equalsIgnoreCase(newInfo.getPackageName()) && app.getVersionCode() == newInfo.getVersionCode()) {
							app.setBackedUp(true);
							newInfo.setBackedUp(true);
						}
					}
			} catch (NullPointerException ignore) {
			}

			// Above API 8 the package manager's last update time is used. On older systems the apk
			// file's modification time is used instead.
			if (apiLevel > Build.VERSION_CODES.FROYO) {
				newInfo.setTimestamp(pi.lastUpdateTime);
				// Locale.US keeps the month-day-year digits in Western form whatever the device
				// language is.
				DateFormat df = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
				newInfo.setDate(df.format(new Date(newInfo.getTimestamp())));
			} else {
				newInfo.setTimestamp(new File(newInfo.getApkPath()).lastModified());

				DateFormat df = new SimpleDateFormat("MM-dd-yyyy");
				newInfo.setDate(df.format(new Date(newInfo.getTimestamp())));
			}

			// Size comes from the installed apk file; a missing file reads as 0 bytes.
			newInfo.setSizeBytes((new File(newInfo.getApkPath()).length()));
			newInfo.setSizeText(Formatter.formatFileSize(context, new File(newInfo.getApkPath()).length()));
			final CharSequence cs = pi.applicationInfo.loadDescription(pm);
			// loadDescription may return null, in which case an empty string is stored.
			newInfo.setDescription((cs != null) ? cs.toString() : "");
			Log.e("new", "app loaded " + newInfo.getLabel());

			newInfo.setSelected(false);
			installedApps.add(newInfo);
		}
		long end = new Date().getTime();
		System.out.println("End: " + end);

		// Elapsed load time in milliseconds, printed to standard output only.
		long difference = end - start;
		System.out.println("For - Elapsed time in milliseconds for for: " + difference);
		// Returns the shared list itself, the same object getInstalledApps hands out.
		return installedApps;
	}

	/**
	 * Builds a new list with one entry for each apk file in the backup folder whose archive the
	 * package manager can parse; directories and unparsable files are skipped. On Lollipop and
	 * above with a saved tree Uri, it lists the folder through DocumentFile, and otherwise through
	 * java.io.File. Both branches fill each entry the same way, and each entry starts neither
	 * selected nor backed up.
	 */
	private static List<AppEntry> loadBackedUpApps(Context context, PackageManager pm) {
		List<AppEntry> selectedApp = new ArrayList<AppEntry>();
		// Also sets the shared backupFolder that selectApp and the path building below use.
		backupFolder = AppPreferences.getBackupDirectory(context);
		System.out.println(backupFolder);

		if (DeviceHelper.isLollipopOrAbove() && AppPreferences.getBackupUri(context) != null) {
			final DocumentFile file = DocumentFile.fromTreeUri(context, AppPreferences.getBackupUri(context));
			if (file.exists()) {
				List<DocumentFile> mainFiles = Arrays.asList(file.listFiles());
				for (DocumentFile subFile : mainFiles) {
					// getName can be null for a document, hence the null check before the
					// case-insensitive .apk suffix test.
					if ((subFile.getName() != null) && !subFile.isDirectory() && subFile.getName().toLowerCase().endsWith(".apk")) {
						final AppEntry appEntry = new AppEntry();

						// Joins the preference folder with the document's name, so parsing and
						// size lookup go through the file system even in this branch. This relies
						// on that folder and the tree Uri naming the same directory.
						appEntry.setApkPath(backupFolder + "/" + subFile.getName());

						// Returns null for a file that cannot be read as a package, and such a
						// file gets no entry.
						PackageInfo packageInfo = pm.getPackageArchiveInfo(appEntry.getApkPath(), 0);
						if (packageInfo != null) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
								// Pointing sourceDir and publicSourceDir at the archive lets
								// loadLabel read the label from the apk's own resources.
								packageInfo.applicationInfo.sourceDir = appEntry.getApkPath();
								packageInfo.applicationInfo.publicSourceDir = appEntry.getApkPath();
							}

							appEntry.setPackageName(packageInfo.packageName);
							appEntry.setLabel(packageInfo.applicationInfo.loadLabel(pm).toString());
							appEntry.setVersionName(packageInfo.versionName);
							appEntry.setVersionCode(packageInfo.versionCode);
							appEntry.setSizeBytes((new File(appEntry.getApkPath()).length()));
							appEntry.setSizeText(Formatter.formatFileSize(context, new File(appEntry.getApkPath()).length()));
							appEntry.setTimestamp(new File(appEntry.getApkPath()).lastModified());

							DateFormat df = new SimpleDateFormat("MM-dd-yyyy");
							appEntry.setDate(df.format(new Date(appEntry.getTimestamp())));
							Log.e("new", "app loaded " + appEntry.getLabel());

							appEntry.setSelected(false);
							appEntry.setBackedUp(false);
							selectedApp.add(appEntry);
						}
					}
				}
			}
		} else {
			// Used below Lollipop, or when no tree Uri has been saved.
			File file = new File(backupFolder);
			if (file.exists()) {
				File[] mainFiles = file.listFiles();
				// listFiles returns null when the path is not a directory or cannot be read.
				if (mainFiles != null) {
					List<File> files = Arrays.asList(mainFiles);
					for (File subFile : files) {
						if ((!subFile.isDirectory()) && subFile.getName().toLowerCase().endsWith(".apk")) {
							final AppEntry appEntry = new AppEntry();

							appEntry.setApkPath(backupFolder + "/" + subFile.getName());

							PackageInfo packageInfo = pm.getPackageArchiveInfo(appEntry.getApkPath(), 0);
							if (packageInfo != null) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
									packageInfo.applicationInfo.sourceDir = appEntry.getApkPath();
									packageInfo.applicationInfo.publicSourceDir = appEntry.getApkPath();
								}

								appEntry.setPackageName(packageInfo.packageName);
								appEntry.setLabel(packageInfo.applicationInfo.loadLabel(pm).toString());
								appEntry.setVersionName(packageInfo.versionName);
								appEntry.setVersionCode(packageInfo.versionCode);
								appEntry.setSizeBytes((new File(appEntry.getApkPath()).length()));
								appEntry.setSizeText(Formatter.formatFileSize(context, new File(appEntry.getApkPath()).length()));
								appEntry.setTimestamp(new File(appEntry.getApkPath()).lastModified());

								DateFormat df = new SimpleDateFormat("MM-dd-yyyy");
								appEntry.setDate(df.format(new Date(appEntry.getTimestamp())));
								Log.e("new", "app loaded " + appEntry.getLabel());

								appEntry.setSelected(false);
								appEntry.setBackedUp(false);
								selectedApp.add(appEntry);
							}
						}
					}
				}
			}
		}
		return selectedApp;

	}

	public static List<AppEntry> getInstalledApps() {
		return installedApps;
	}

	public static List<AppEntry> getSelectedApps() {
		return selectedApps;
	}

	/*
	 * Remove row from array for uninstalled app
	 */
	public static synchronized void removeAppByPackage(String packageName) {
		if (installedApps != null) {
			for (int i = 0; i < installedApps.size(); i++) {
				if (installedApps.get(i).getPackageName().equalsIgnoreCase(packageName))
					installedApps.remove(i);
			}
		}
	}

	/**
	 * Contains all user installed applications with installation timestamp.
	 */
	public static List<AppEntry> installedApps = new ArrayList<AppEntry>();
	/**
	 * Backed-up or queued entries. loadInstalledApps refills this list from the backup folder, and
	 * the select, deselect and remove methods edit it.
	 */
	public static List<AppEntry> selectedApps = new ArrayList<AppEntry>();

	public static void selectApp(final AppEntry selectedApp) {
		// The selected flag is cleared whether or not the entry gets added.
		selectedApp.setSelected(false);
		// The first call sets backedUp to true, so selecting the same entry twice adds it once. An
		// entry already marked as backed up is never added.
		if (!selectedApp.isBackedUp()) {
			System.out.println(selectedApp.getLabel());
			selectedApp.setBackedUp(true);
			// Target name is label, a space, the version name, then .apk. For example, label Notes
			// and version 2.1 give backupFolder/Notes 2.1.apk, the same format CopyTask writes.
			selectedApp.setApkPath(backupFolder + "/" + selectedApp.getLabel() + " " + selectedApp.getVersionName() + ".apk");

			System.out.println(backupFolder + "/" + selectedApp.getLabel() + " " + selectedApp.getVersionName() + ".apk");
			selectedApps.add(selectedApp);
		}
	}

	public static void deselectApp(final AppEntry deselectApp) {
		if (selectedApps != null) {
			// AppEntry does not override equals, so this removes only the very same object.
			selectedApps.remove(deselectApp);
		}
	}

	public static synchronized AppEntry addInstalledApp(AppEntry a) {
		if (a != null) {
			int count = installedApps.size();
			for (int i = 0; i < count; i++) {
				// TextUtils.equals treats two nulls as equal and compares case-sensitively, unlike
				// the case-insensitive match in removeAppByPackage.
				if (TextUtils.equals(installedApps.get(i).getPackageName(), a.getPackageName())) {
					// null tells the caller the package is already listed; a null argument also
					// comes back as null below.
					return null;
				}
			}
			a.setSelected(false);
			installedApps.add(a);
			return a;
		}

		return a;
	}

	/**
	 * Points the apk path of every selected app at the given folder and
	 * broadcasts a backup request.
	 */

	public static void startBackup(final String folder, Context context) {
		for (final AppEntry app : selectedApps) {
			// Gives every selected entry the same label-plus-version file name as selectApp, but
			// under the given folder instead of backupFolder.
			app.setApkPath(folder + "/" + app.getLabel() + " " + app.getVersionName() + ".apk");
			System.out.println(app.getApkPath());
		}
		// Sends action .BACKUP with an empty pkgname extra to any registered receiver.
		Intent backupIntent = new Intent(".BACKUP");
		backupIntent.putExtra("pkgname", "");
		context.sendBroadcast(backupIntent);
	}

	/**
	 * Shows a cancelable dialog that lists failedApps. The positive button opens a mail chooser
	 * with failedApps as the body, and the negative one only cancels.
	 */
	public static void showMoveFailedDialog(final String failedApps, final Context context) {

		AlertDialog alertDialog = new AlertDialog.Builder(context).create();

		String message = "Failed to Move Following  Backup Apps:-\n" + failedApps
				+ "\n\nPossible Causes are:-\n1.Check your sdcard has space to save apps or it is inserted and mounted\n";

		// show alert
		alertDialog.setTitle("Unable to Move");

		alertDialog.setMessage(message);
		alertDialog.setCancelable(true);

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Report to Dev", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				Intent i = new Intent(Intent.ACTION_SEND);
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
				i.putExtra(Intent.EXTRA_SUBJECT, "Unable to Move Apps");
				i.putExtra(Intent.EXTRA_TEXT, failedApps);
				i.setType("text/html");
				// createChooser lets the user pick which mail app sends the report.
				context.startActivity(Intent.createChooser(i, "Send Mail"));
			}

		});
		// Setting Cancel Button
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		alertDialog.show();

	}

	/**
	 * Same layout as showMoveFailedDialog, with failedPath as the mail body.
	 */
	public static void showPathErrorDialog(final String failedPath, final Context context) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();

		String message = "This Folder doesnt provide write access to App:-\n\n"
				+"Possible Causes are:-\n1.If u have kitkat and selected a external storage Folder then please select"
				+"a internal storage folder as app cant write to external sdcard in kitkat\n"
				+"2.If u mounted your phone on pc via media storage then please unplug it to allow app write access ";

		alertDialog.setTitle("Unable to Set Backup Path");

		alertDialog.setMessage(message);
		alertDialog.setCancelable(true);

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Report to Dev", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				Intent i = new Intent(Intent.ACTION_SEND);
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
				i.putExtra(Intent.EXTRA_SUBJECT, "Unable to Set Backup Path");
				i.putExtra(Intent.EXTRA_TEXT, failedPath);
				i.setType("text/html");
				context.startActivity(Intent.createChooser(i, "Send Mail"));
			}
		});

		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		alertDialog.show();

	}

	/**
	 * Copies the apk of every installed package, system packages included, into the current backup
	 * folder on a background thread, then stops the service it was given. It reads packages from
	 * the package manager and does not read selectedApps. Failed copies are only counted.
	 */
	public static final class CopyTask extends AsyncTask<Void, Void, Void> {
		Service service;

		public CopyTask(Service serv) {

			service = serv;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onProgressUpdate(final Void... values) {
		}
		
		@Override
		protected Void doInBackground(final Void... params) {
			return copyAllApks();
		}

		/**
		 * Reset at the start of each run; failCount counts packages whose copy threw.
		 */
		String status;
		int failCount;

		@Override
		protected void onPostExecute(final Void unused) {
			// Runs on the main thread after the copy loop ends, so the service stays alive for the
			// whole run.
			service.stopSelf();
		}

		private Void copyAllApks() {
			status = "";

			failCount = 0;
			PackageManager pm = service.getPackageManager();
			for (PackageInfo packageInfo : pm.getInstalledPackages(0)) {

				final File sourceLocation = new File(packageInfo.applicationInfo.publicSourceDir);
				// Uses the same label-plus-version name as selectApp, so a file copied here has
				// the name that selectApp builds.
				final String name = String.format("%s %s.apk", packageInfo.applicationInfo.loadLabel(pm).toString(), packageInfo.versionName);
			// Read again for each package, so a preference change during a run applies to the
			// files copied after it.
			final	String backupFolder = AppPreferences.getBackupDirectory(service);
				System.out.println(backupFolder);
				final File targetLocation = new File(backupFolder);
				final File targetFile = new File(targetLocation, name);
				
				
				try {
					final File parentDir = targetFile.getParentFile();

					// Creates the backup folder if it is missing. A failed mkdirs becomes an
					// IOException and is counted like any other failed copy.
					if (parentDir != null && !parentDir.exists()) {
						if (!parentDir.mkdirs()) {
							throw new IOException("Cannot create dir " + parentDir.getAbsolutePath());

						}
					}

						// Both are closed, on an error too.
						try (FileInputStream src = new FileInputStream(sourceLocation);
								FileOutputStream dst = new FileOutputStream(targetFile)) {
							FileChannel inChannel = src.getChannel();
							FileChannel outChannel = dst.getChannel();
							// Copies from position 0 up to the source size. An existing target is
							// overwritten because FileOutputStream truncates it when opening.
							outChannel.transferFrom(inChannel, 0, inChannel.size());
						}

				
				} catch (FileNotFoundException e) {
					// A missing source apk or an unwritable target lands here, and the loop goes
					// on with the next package.
					failCount++;
						
				} catch (IOException | NullPointerException e) {
					// A package whose publicSourceDir is null makes new File throw
					// NullPointerException, which is counted here as well.
					failCount++;
					
				} 
			
			}
		return	null;
		}

	}

	public static void runBackupTask(Service serv) {
		if (DeviceHelper.isHoneycombOrAbove()) {
			// From Honeycomb on, execute runs tasks one at a time on a shared serial executor. The
			// thread pool lets this copy run alongside other tasks.
			new CopyTask(serv).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new CopyTask(serv).execute();
		}

	}

	public static void removeSelectedAt(int indexToRemove) {
		if (selectedApps != null) {
			// Removes by position; an index outside 0 to size minus 1 throws
			// IndexOutOfBoundsException.
			selectedApps.remove(indexToRemove);
		}

	}
}
