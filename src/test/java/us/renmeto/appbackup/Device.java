/*
 * Sets up the device that the main screen and the tests run on, and pumps its main looper.
 * mountStorage and install are called before a MainActivity is built, so the app finds mounted
 * storage and the sample packages. install writes each APK into the app's data directory through
 * writeApk and registers the package parsed from that file with Robolectric's package manager.
 * idleUntil is the shared way to wait for background work: it advances the main looper in small
 * steps until a condition holds.
 */
package us.renmeto.appbackup;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The host's part for the start and the tests: a device whose storage is mounted and that has the
 * sample apps of src/test/apks installed, each with its APK file.
 */
public final class Device {

	/** Mounts the external storage, on which the backup folder lies, and sizes it and the data one. */
	public static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// registerStats takes the total, free and available block counts. The external storage
		// therefore reports 250 of 1000 blocks free, and the data directory 1500 of 2000.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 250, 250);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000, 1500, 1500);
	}

	/**
	 * Gives the screen a status bar, as a phone has, in place of Robolectric's default of none.
	 * Robolectric keeps that setting in a class of its own package, so it is reached by reflection.
	 */
	public static void showStatusBar() throws Exception {
		Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
		Method display = systemUi.getMethod("systemUiForDefaultDisplay");
		Method set = systemUi.getMethod("setStatusBarBehavior", Class.forName(systemUi.getName() + "$StatusBarBehavior"));
		Field standard = systemUi.getField("STANDARD_STATUS_BAR");
		display.setAccessible(true);
		set.setAccessible(true);
		standard.setAccessible(true);
		// systemUiForDefaultDisplay is static, hence the null receiver; the object it returns is
		// given the STANDARD_STATUS_BAR constant.
		set.invoke(display.invoke(null), standard.get(null));
	}

	/** Writes the sample app's APK file. */
	public static File writeApk(String name, File apk) throws Exception {
		// The target's folder may not exist yet, and Files.copy does not create it.
		apk.getParentFile().mkdirs();
		try (InputStream in = Device.class.getResourceAsStream("/apks/" + name + ".apk")) {
			// REPLACE_EXISTING lets the same path be written again without failing.
			Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return apk;
	}

	/** Writes the sample APK and installs its package, as the package manager would. */
	public static PackageInfo install(String name, long installTime) throws Exception {
		File apk = writeApk(name, new File(RuntimeEnvironment.getApplication().getDataDir(), name + ".apk"));
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// The package info is parsed from the APK itself, so label and version come from the
		// sample file. The source paths point at that file so the app can read and copy it.
		PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.publicSourceDir = apk.getPath();
		// Both times take the given value, so the package's install times are fixed instead of
		// coming from the clock.
		info.firstInstallTime = installTime;
		info.lastUpdateTime = installTime;
		shadowOf(pm).installPackage(info);
		return info;
	}

	/** The files this process holds open, as Linux lists them. */
	public static int openFiles() {
		// Counts the entries of /proc/self/fd, one per open descriptor. Comparing the count before
		// and after an action shows whether the action left a file open.
		return new File("/proc/self/fd").list().length;
	}

	/** Runs the main looper, letting background work finish, until the condition holds. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// Runs at most 500 rounds, each of 10 ms of looper time plus 10 ms of real sleep, and the
		// sleep gives background threads time to run. A condition that is already true returns
		// after one round, so idleUntil(() -> true) serves as one flush of the main looper.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}
}
