/*
 * Static access to app settings. Most values come from the default shared preferences, held in the
 * static prefs field once initPreferences runs. The backup folder and its URI live in a separate
 * private file named backup. Before initialization the getters that read prefs return their
 * defaults and the setters that write prefs do nothing, because each checks prefs for null. Writes
 * use commit, so they are saved before the setter returns.
 */
package us.lanlelin.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

import us.renmeto.appbackup.AppBackup;
import us.renmeto.appbackup.R;

/*
 * Gets and changes the values kept in persistent storage.
 */
public final class AppPreferences {

	// The default values
	private static final Boolean defaultShowSystemApps = false;
	private static final Boolean defaultActionModeClick = false;
	private static final Boolean defaultSpareFlag = false;
	private static final Boolean defaultSuggest = true;
	private static final Boolean defaultSuggestOff = false;
	private static final Boolean defaultOtherSpareFlag = false;
	private static final Boolean defaultTintedStatusBar = true;
	public static int defaultColor = Color.GREEN;

	// The shared properties
	static SharedPreferences prefs;

	public static void initPreferences(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Replaces the Color.GREEN fallback with the app's green resource, so theme color reads
		// made after this use it as the default.
		defaultColor = context.getResources().getColor(R.color.green);
	}

	public static String getBackupDirectory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("backup", Context.MODE_PRIVATE);

		// Default when nothing is stored: with auto backup off, an Appbackup_restore folder under
		// external storage; otherwise that folder name under AppBackup.cachedFolder, adding a
		// separator only if the path lacks a trailing one, so /x/ and /x both give
		// /x/Appbackup_restore.
		return prefs.getString("new_backup",
				!AppBackup.autoBackupEnabled ? (Environment.getExternalStorageDirectory() + File.separator + "Appbackup_restore") : (AppBackup.cachedFolder.endsWith(File.separator)) ? AppBackup.cachedFolder + "Appbackup_restore" : AppBackup.cachedFolder + File.separator
						+ "Appbackup_restore");
	}

	public static Uri getBackupUri(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("backup", Context.MODE_PRIVATE);

		// Returns null when no URI was stored, instead of parsing anything.
		String value = prefs.getString("new_backup_uri", null);
		return (value != null) ? Uri.parse(value) : null;
	}

	public static void setBackupDirectory(String value, Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences("backup", Context.MODE_PRIVATE);

		Editor editor = settings.edit();
		editor.putString("new_backup", value);
		editor.commit();
	}

	public static void setBackupUri(Uri value, Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences("backup", Context.MODE_PRIVATE);

		Editor editor = settings.edit();
		// value must not be null; its string form is what getBackupUri parses back.
		editor.putString("new_backup_uri", value.toString());
		editor.commit();
	}

	public static SharedPreferences getPreferences() {
		return prefs;
	}

	public static void setBooleanPreference(String key, Boolean value) {
		if (prefs != null) {
			Editor editor = prefs.edit();
			editor.putBoolean(key, value);
			editor.commit();
		}
	}

	public static boolean getBooleanPreference(String key, Boolean def) {
		// def is unboxed in both branches, so it must not be null.
		return (prefs != null) ? prefs.getBoolean(key, def) : def.booleanValue();
	}

	private static void setIntPreference(String key, int value) {
		if (prefs != null) {
			Editor editor = prefs.edit();
			editor.putInt(key, value);
			editor.commit();
		}
	}

	private static int getIntPreference(String key, int def) {
		return (prefs != null) ? prefs.getInt(key, def) : def;
	}

	public static boolean shouldShowSystemApps() {
		return getBooleanPreference("show_system_apps", defaultShowSystemApps);
	}

	public static String getBaseTheme() {
		// The theme is stored as text; "1" is returned when nothing is stored or prefs is not
		// initialized.
		return (prefs != null) ? prefs.getString("base_theme", "1") : "1";
	}

	public static int getBaseThemeValue() {
		int currentThemeVal = 0;

		try {
			// A stored value that is not a number falls back to 0, so "abc" gives 0 while "2"
			// gives 2.
			currentThemeVal = Integer.parseInt(getBaseTheme());
		} catch (NumberFormatException ex) {
		}

		return currentThemeVal;
	}

	public static int getThemeColor(Context context) {
		int color;
		try {
			// SharedPreferences.getInt throws ClassCastException if the key holds a value of
			// another type; the catch then uses the green resource.
			color = getIntPreference("theme_color_new", defaultColor);
		} catch (Exception e) {
			color = context.getResources().getColor(R.color.green);
		}

		return color;
	}

	public static void setThemeColor(int value) {
		setIntPreference("theme_color_new", value);
	}

	public static int getThemeColorPosition() {
		// Position 2 is used when no position was saved.
		return getIntPreference("theme_color_position", 2);
	}

	public static void setThemeColorPosition(int value) {
		setIntPreference("theme_color_position", value);
	}

	public static boolean isActionModeClick() {
		return getBooleanPreference("actionmode_click", defaultActionModeClick);
	}

	public static boolean isSuggest() {
		return getBooleanPreference("suggest", defaultSuggestOff);
	}

	public static boolean isSolidActionBar() {
		// Defaults to true, written inline instead of as one of the named constants.
		return getBooleanPreference("solid_action_bar", true);
	}

	public static boolean isTintedStatusBar() {
		return getBooleanPreference("tinted_status_bar", defaultTintedStatusBar);
	}
}
