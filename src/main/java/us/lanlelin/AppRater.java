/*
 * Decides, once per call, whether to show a rating prompt, keeping a launch count and the
 * first-launch time in the private "popup1" preferences. Each call counts as one launch, so it
 * belongs where the app starts once.
 */
package us.lanlelin;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppRater {

	private static int daysUntilPrompt = 0;
	private static int launchesUntilPrompt = 3;

	public static boolean shouldShowRatePrompt(Context context) {
		
		SharedPreferences prefs = context.getSharedPreferences("popup1", Context.MODE_PRIVATE);
		// Once "dontshowagain" is true, the method returns at once and the launch count no longer
		// changes.
		if (prefs.getBoolean("dontshowagain", false)) {
			return false;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// A stored 0 means no first-launch time yet, so the first call records the current time.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Check whether we should show the dialog
		if (launch_count >= launchesUntilPrompt) {
			if (System.currentTimeMillis() >= date_firstLaunch + (daysUntilPrompt * 24 * 60 * 60 * 1000)) {
				// Resetting the count makes the prompt come round again: with a limit of 3 and 0
				// days, calls 3, 6, 9 and so on return true.
				editor.putLong("launch_count", 0);
				editor.commit();
				return true;
			}
		}

		editor.commit();
		return false;
	}
}
