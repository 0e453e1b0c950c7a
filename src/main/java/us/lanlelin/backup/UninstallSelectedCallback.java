/*
 * Runs after the user confirms uninstalling. For every row the adapter reports as selected, it
 * starts a separate system ACTION_DELETE screen for that package, so several confirmations can
 * stack.
 */
package us.lanlelin.backup;

import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.MaterialDialog;

final class UninstallSelectedCallback extends MaterialDialog.ButtonCallback {
	UninstallSelectedCallback(AppListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onPositive(MaterialDialog dialog) {
		int count = fragment.adapter.getCount();
		// Walks the rows through getCount and getItemAt and calls startActivity once per selected
		// package.
		for (int i = 0; i < count; i++) {
			if (fragment.adapter.getItemAt(i).isSelected()) {
				Intent intent = new Intent(Intent.ACTION_DELETE);
				intent.setData(Uri.parse("package:"
						+ fragment.adapter.getItemAt(i).getPackageName()));
				fragment.startActivity(intent);
			}
		}
	}

	@Override
	public final void onNegative(MaterialDialog dialog) {
	}

	final AppListFragment fragment;
}
