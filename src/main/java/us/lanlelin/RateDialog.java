/*
 * Shows a rating prompt with three buttons only when AppRater allows it, and stores a refusal or a
 * rating as dontshowagain in the popup1 preferences file. Rate opens this app's own store listing
 * after storing the flag. Later has no callback, so the stored state stays as it was.
 */
package us.lanlelin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Asks for a rating when AppRater says it is due. Rate and No thanks stop the prompt for good;
 * Later only closes it.
 */
public final class RateDialog {

	/** Returns whether the dialog was shown. */
	public static boolean showRateDialog(final Activity activity) {
		// When the prompt is not due, no dialog is built and the caller gets false.
		if (!AppRater.shouldShowRatePrompt(activity)) {
			return false;
		}
		new MaterialDialog.Builder(activity)
				.title("Rate this app")
				.content("If you enjoy this app, please take a moment to rate it.")
				.positiveText("Rate")
				.neutralText("Later")
				.negativeText("No thanks")
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						// Stored before the store opens, so the flag is saved even if
						// startActivity throws because no app can handle the intent.
						dontShowAgain(activity);
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + activity.getPackageName())));
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						dontShowAgain(activity);
					}
				}).show();
		return true;
	}

	private static void dontShowAgain(Activity activity) {
		// commit writes synchronously, here on the main thread from a button callback, and returns
		// only after the file is saved.
		activity.getSharedPreferences("popup1", Context.MODE_PRIVATE).edit().putBoolean("dontshowagain", true).commit();
	}
}
