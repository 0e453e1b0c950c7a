/*
 * Handles the move failure dialog. The positive button mails the log of file names that failed to
 * move, and the negative button only lets the dialog close.
 */
package us.lanlelin.backup;

import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;

final class ReportMoveFailureCallback extends MaterialDialog.ButtonCallback {
	ReportMoveFailureCallback(AppListFragment fragment, final String message) {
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
				"Unable to move apps");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		emailIntent.setType("text/html");
		// The body is the failure log that RestoreTask built, one file name per line.
		fragment.startActivity(Intent
				.createChooser(emailIntent, "Send mail"));
	}

	@Override
	public final void onNegative(MaterialDialog dialog) {
	}

	final AppListFragment fragment;
	private final String message;
}
