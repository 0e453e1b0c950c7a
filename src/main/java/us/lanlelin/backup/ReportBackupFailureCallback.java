/*
 * Handles the backup failure dialog. The positive button opens a mail chooser with a fixed subject
 * and the failure log as body, and the negative button reloads the app list through the fragment.
 */
package us.lanlelin.backup;

import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;

final class ReportBackupFailureCallback extends MaterialDialog.ButtonCallback {
	ReportBackupFailureCallback(AppListFragment fragment, final String message) {
		this.fragment = fragment;
		this.message = message;
	}

	@Override
	public final void onPositive(MaterialDialog dialog) {
		Intent emailIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { "developer@mail.example" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				"Unable to Save Apps");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		emailIntent.setType("text/html");
		// Wrapping the intent in a chooser lets the user pick the mail app each time.
		fragment.startActivity(Intent.createChooser(emailIntent, "Send Mail"));
	}

	@Override
	public final void onNegative(MaterialDialog dialog) {
		// reloadApps clears the list and restarts the loader, so a failed backup is followed by a
		// fresh list.
		fragment.reloadApps();
	}

	final AppListFragment fragment;
	private final String message;
}
