/*
 * Compares the running device's SDK_INT against fixed API levels so that callers can branch on
 * features. Each check is a plain greater-or-equal, so every newer release also returns true.
 */
package us.lanlelin.prefs;

import android.os.Build;

/**
 * The Android versions the app's features depend on.
 */
public final class DeviceHelper {

	/** API 11: recreate(), the thread pool executor and bitmaps managed by the system. */
	public static boolean isHoneycombOrAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/** API 19: status bar tinting; the app can no longer write to removable storage. */
	public static boolean isKitKatOrAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/** API 21: document trees. */
	public static boolean isLollipopOrAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
}
