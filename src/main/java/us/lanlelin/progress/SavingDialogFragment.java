package us.lanlelin.progress;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.c;

/**
 * progressDialog is null until onCreateDialog runs, so setProgress works only after the dialog is
 * created.
 */
public final class SavingDialogFragment extends DialogFragment {

	c progressDialog;

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		progressDialog = new c.a(getActivity()).a("Please wait").b("Saving Apps")
				.a()
				.b()
				.e();
		return progressDialog;
	}

	public final void setProgress(Integer progress) {
		progressDialog.a(progress);
	}

}
