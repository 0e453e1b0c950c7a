/*
 * Handles the storage warning dialog, whose OK button does nothing beyond the dialog closing
 * itself.
 */
package us.lanlelin.backup;

import com.afollestad.materialdialogs.MaterialDialog;

final class NoStorageDialogCallback extends MaterialDialog.ButtonCallback {
	NoStorageDialogCallback(AppListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onPositive(MaterialDialog dialog) {
	}

	final AppListFragment fragment;
}
