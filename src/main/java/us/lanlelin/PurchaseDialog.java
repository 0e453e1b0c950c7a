/*
 * Shows a Go Pro dialog unless the proversion preference is already true. Its positive button
 * opens a Play Store listing whose id is this app's package name with "pro" added; Later has no
 * callback and only dismisses.
 */
package us.lanlelin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.MaterialDialog;

import us.lanlelin.prefs.AppPreferences;

/**
 * Offers the Pro version while it is not unlocked.
 */
public final class PurchaseDialog {

	public static void showPurchaseDialog(final Activity activity) {
		// Read with a default of false, so a preference that was never written counts as not
		// unlocked.
		if (AppPreferences.getBooleanPreference("proversion", false)) {
			return;
		}
		new MaterialDialog.Builder(activity)
				.title("Go Pro")
				.content("The Pro version has no ads and unlocks theme colours.")
				.positiveText("Go Pro")
				.negativeText("Later")
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						// The Pro listing, as the gopro menu item opens it.
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + activity.getPackageName() + "pro")));
					}
				}).show();
	}
}
