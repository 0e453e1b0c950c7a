/*
 * Runs the app's work that needs no taps under Robolectric and checks what it leaves on the
 * emulated device. The receiver tests call PackageChangeReceiver directly with an
 * ACTION_PACKAGE_ADDED intent, then look at the backup folder and the toasts. The service tests
 * start AutoBackupService and wait for it to stop itself, and the loader tests count the REFRESH
 * broadcasts the main screen sends after each load. The last tests exercise AppLog with a LogView,
 * RecyclingBitmapDrawable and RetainedCache on their own, with no main screen.
 */
package us.renmeto.appbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import us.lanlelin.backup.AppListFragment;
import us.lanlelin.logger.AppLog;
import us.lanlelin.logger.LogView;
import us.lanlelin.prefs.RecyclingBitmapDrawable;
import us.lanlelin.prefs.RetainedCache;

/** The app's work outside the main screen's taps: receiver, service, loader, log, icon cache. */
public class BackgroundTest extends AppTest {

	/**
	 * Its data folder holds the sample APKs that the copies are compared against.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void newPackageIsSavedOnlyWhenAutoBackupIsOn() throws Exception {
		Device.mountStorage();
		Device.install("notes", 1420070400000L);
		// A saved file is named from the app's label and version, as "Notes 2.1.apk" is for the
		// notes sample.
		File saved = new File(backupFolder(), "Notes 2.1.apk");
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes"));
		// Robolectric keeps the manifest receiver but drops its "package" data scheme, so
		// sendBroadcast never reaches it; the declared receiver is called as the system would.
		List<BroadcastReceiver> declared = shadowOf(app).getReceiversForIntent(added);
		// Checks that the lookup found the app's own receiver before the test calls it.
		assertTrue(declared.get(0) instanceof PackageChangeReceiver);

		// With the auto preference unset, the receiver neither copies nor shows a toast.
		declared.get(0).onReceive(app, added);
		assertFalse(saved.exists());
		assertEquals(0, ShadowToast.shownToastCount());

		// commit writes at once, so the receiver reads true on its next call.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto", true).commit();
		declared.get(0).onReceive(app, added);
		// Equal lengths show that the installed APK was copied whole.
		assertEquals(new File(app.getDataDir(), "notes.apk").length(), saved.length());
		assertEquals("app has been saved as " + saved.getPath(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNewPackageWithAStyledLabelIsSavedUnderItsText() throws Exception {
		Device.mountStorage();
		// A styled Spanned label; the file name must use only its plain text.
		Device.install("notes", 1420070400000L).applicationInfo.nonLocalizedLabel = Html.fromHtml("<b>Notes</b>");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto", true).commit();
		new PackageChangeReceiver().onReceive(app,
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
		assertTrue(new File(backupFolder(), "Notes 2.1.apk").exists());
	}

	@Test
	public void serviceCopiesEveryApkItCanReadAndStops() throws Exception {
		Device.mountStorage();
		File dir = new File(backupFolder());
		// The delete is asserted so that the test fails early if the camera APK was never there;
		// the service then cannot read it.
		assertTrue(new File(Device.install("camera", 1430070400000L).applicationInfo.sourceDir).delete());
		Device.install("notes", 1420070400000L);
		Device.install("weather", 1440070400000L);
		// startCommand calls onStartCommand with flags 0 and start id 1; the copy runs in the
		// background, so the test waits until the service stops itself.
		final AutoBackupService service = Robolectric.buildService(AutoBackupService.class)
				.create().startCommand(0, 1).get();
		Device.idleUntil(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(new File(app.getDataDir(), "notes.apk").length(), new File(dir, "Notes 2.1.apk").length());
		assertEquals(new File(app.getDataDir(), "weather.apk").length(), new File(dir, "Weather 4.2.apk").length());
		// The unreadable camera APK leaves no file at all, not even a partial one.
		assertFalse(new File(dir, "Camera 1.0.apk").exists());
	}

	@Test
	public void copiesThatFailLeaveNoFileOpen() throws Exception {
		Device.mountStorage();
		Device.install("notes", 1420070400000L);
		// A folder holds the name that the copy would take.
		new File(backupFolder(), "Notes 2.1.apk").mkdirs();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto", true).commit();
		// Counted before both failing copies, by the receiver and by the service, so any stream
		// left open raises the count.
		int open = Device.openFiles();
		new PackageChangeReceiver().onReceive(app,
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
		AutoBackupService service = Robolectric.buildService(AutoBackupService.class).create().startCommand(0, 1).get();
		Device.idleUntil(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(open, Device.openFiles());
	}

	@Test
	public void appListReloadsOnPackageOrLocaleChange() throws Exception {
		Device.mountStorage();
		Device.install("notes", 1420070400000L);
		Device.install("camera", 1430070400000L);
		// Assigned to the field so that the @After hook can find the loader.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first load is the one the activity starts; each later load follows a broadcast.
		Device.idleUntil(() -> loads() == 1);
		assertFalse(labels(AppListFragment.class).contains("Weather"));

		Device.install("weather", 1440070400000L);
		// The broadcast comes after the install, so the reload it causes reads the new package.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.example.weather")));
		Device.idleUntil(() -> loads() == 2);
		assertTrue(labels(AppListFragment.class).containsAll(Arrays.asList("Camera", "Weather")));

		shadowOf(app.getPackageManager()).deletePackage("com.example.camera");
		// A locale change also reloads, and that reload no longer lists the deleted camera
		// package.
		app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		Device.idleUntil(() -> loads() == 3);
		assertFalse(labels(AppListFragment.class).contains("Camera"));
	}

	@Test
	public void appsInstalledOneAfterTheOtherAreEachListedOnce() throws Exception {
		// Backup files of notes and weather exist the whole time, yet the installed apps tab must
		// follow only installs and removals.
		backups("notes", "weather");
		startMain("camera");
		// Four rounds of adding and removing both apps check that repeated events never duplicate
		// a row or keep a stale one.
		for (int run = 0; run < 4; run++) {
			for (String action : new String[] { Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED }) {
				boolean added = action.equals(Intent.ACTION_PACKAGE_ADDED);
				for (String name : new String[] { "notes", "weather" }) {
					int before = loads();
					if (added) {
						Device.install(name, 1440070400000L);
					} else {
						shadowOf(app.getPackageManager()).removePackage("com.example." + name);
					}
					app.sendBroadcast(new Intent(action, Uri.parse("package:com.example." + name)));
					// Waits for at least one more finished load than before this event, so each
					// event is handled before the next is sent.
					Device.idleUntil(() -> loads() > before);
				}
				List<String> labels = labels(AppListFragment.class);
				Collections.sort(labels);
				// Sorted because the list's own order is not under test; App Backup is listed as
				// well, since it is installed on the device.
				assertEquals(added ? Arrays.asList("App Backup", "Camera", "Notes", "Weather")
						: Arrays.asList("App Backup", "Camera"), labels);
			}
		}
	}

	/** The finished loads of the app list, each of which the main screen announces as "REFRESH". */
	private int loads() {
		// Every REFRESH broadcast since the test began counts, as Robolectric records all sent
		// intents.
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			count += "REFRESH".equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void logMessagesBecomeLinesOfTheLogView() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		LogView view = new LogView(host, null);
		// The listener is removed before the main looper idles, yet both lines appear, so messages
		// logged while it was set still reach the view.
		AppLog.setLogListener(view);
		AppLog.debug("Tag", "message");
		AppLog.error("Net", "timeout");
		AppLog.setLogListener(null);
		shadowOf(Looper.getMainLooper()).idle();
		// Each line begins with a newline and holds level, tag and message, each followed by a
		// tab.
		assertEquals("\nDEBUG\tTag\tmessage\t\nERROR\tNet\ttimeout\t", view.getText().toString());
	}

	@Test
	public void aRecyclingIconIsFreedOnceNoViewShowsIt() {
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		RecyclingBitmapDrawable icon = new RecyclingBitmapDrawable(app.getResources(), bitmap);
		// Two uses need two releases: the bitmap is recycled only when the count returns to zero.
		icon.setInUse(true);
		icon.setInUse(true);
		icon.setInUse(false);
		assertFalse(bitmap.isRecycled());
		icon.setInUse(false);
		assertTrue(bitmap.isRecycled());
	}

	@Test
	public void iconCacheIsSharedPerScreenAndKeptOnDisk() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		RetainedCache.CacheConfig config = new RetainedCache.CacheConfig(host, "test");
		config.apply();
		// Both tabs ask in the same frame, before the fragment transaction has run.
		RetainedCache cache = RetainedCache.findOrCreateCache(host.getSupportFragmentManager(), config);
		// The second call finds the fragment through PENDING, as its add has not been committed
		// yet.
		assertSame(cache, RetainedCache.findOrCreateCache(host.getSupportFragmentManager(), config));

		String path = "/data/app/notes.apk";
		// A 4 by 4 icon, so a width or height of 4 identifies it after the PNG round trip.
		BitmapDrawable icon = new BitmapDrawable(host.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		cache.initDiskCache();
		cache.addBitmapToCache(path, icon);
		assertSame(icon, cache.getBitmapFromMemCache(path));
		assertEquals(4, cache.getBitmapFromDiskCache(path).getWidth());
		// A path that was never stored gives null, not an error.
		assertNull(cache.getBitmapFromDiskCache("/data/app/camera.apk"));
		// Closed so that a second cache can open the same folder.
		cache.closeCache();

		FragmentActivity other = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The new activity's manager has no retained fragment, so this is a new cache on the same
		// disk folder.
		RetainedCache reopened = RetainedCache.findOrCreateCache(other.getSupportFragmentManager(), config);
		reopened.initDiskCache();
		assertEquals(4, reopened.getBitmapFromDiskCache(path).getHeight());
		reopened.closeCache();

		// clearCache reopens the disk level only when it is open, so it is opened first; both
		// levels must then miss.
		cache.initDiskCache();
		cache.clearCache();
		assertNull(cache.getBitmapFromMemCache(path));
		assertNull(cache.getBitmapFromDiskCache(path));
	}
}
