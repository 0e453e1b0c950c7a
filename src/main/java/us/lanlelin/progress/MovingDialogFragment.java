/*
 * Non-cancellable progress dialog for moving apps, with a 0 to 100 bar. setProgress works only
 * after onCreateDialog has created progressDialog.
 */
package us.lanlelin.progress;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

public final class MovingDialogFragment extends DialogFragment {

	MaterialDialog progressDialog;

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		progressDialog = new MaterialDialog.Builder(getActivity()).title("Please wait").content("Moving Apps")
				.progress(false, 100)
				.build();
		return progressDialog;
	}

	public final void setProgress(Integer progress) {
		progressDialog.setProgress(progress);
	}
}
