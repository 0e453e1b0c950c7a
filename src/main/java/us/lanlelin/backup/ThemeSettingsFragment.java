/*
 * Preference screen for theme settings, built from the theme_setting XML. onCreate finds four
 * preferences by key and registers this fragment as their listener. Changing the base theme or
 * toggling the tinted status bar restarts the activity with a fade. Tapping the theme colour opens
 * the colour picker when the "proversion" flag is set and a purchase dialog otherwise. The solid
 * action bar toggle makes the host reapply the current theme colour. The host must be a
 * SettingsActivity, since click handling casts to it.
 */
package us.lanlelin.backup;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import us.lanlelin.PurchaseDialog;
import us.lanlelin.prefs.AppPreferences;
import us.renmeto.appbackup.R;
import us.renmeto.appbackup.SettingsActivity;

public final class ThemeSettingsFragment
	extends PreferenceFragment
	implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private ListPreference baseThemePref;
	private Preference themeColorPref;
	private CheckBoxPreference solidActionBarPref, tintedStatusBarPref;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.theme_setting);
		getActivity().setTitle(R.string.theme);

		PreferenceScreen prefScreen = getPreferenceScreen();
		// These keys must match the XML; a key that is missing leaves a null field.
		baseThemePref = (ListPreference) prefScreen.findPreference("base_theme");
		baseThemePref.setOnPreferenceChangeListener(this);
		themeColorPref = prefScreen.findPreference("theme_color");
		solidActionBarPref = (CheckBoxPreference) prefScreen
				.findPreference("solid_action_bar");
		tintedStatusBarPref = (CheckBoxPreference) prefScreen
				.findPreference("tinted_status_bar");

		themeColorPref.setOnPreferenceClickListener(this);
		solidActionBarPref.setOnPreferenceClickListener(this);
		tintedStatusBarPref.setOnPreferenceClickListener(this);
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		// Only the base-theme list has a change listener, so the check is the only case seen here.
		if (preference == baseThemePref) {
			// restart the activity with a fade transition
			getActivity().overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			// The activity is finished and started again with its own intent, so the new theme
			// applies when it is rebuilt.
			getActivity().finish();
			getActivity().overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			startActivity(getActivity().getIntent());
		}
		// Returning true lets the new value be stored.
		return true;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		if (preference == themeColorPref) {
			// Without the "proversion" flag, which defaults to false, the tap opens the purchase
			// dialog instead.
			if (AppPreferences.getBooleanPreference("proversion",
					false)) {
				((SettingsActivity) getActivity()).showColorPicker();
			} else {
				PurchaseDialog.showPurchaseDialog(getActivity());
			}
			return true;
		} else if (preference == solidActionBarPref) {
			// Reapplies the saved colour so the action bar follows the new checkbox state.
			int color = AppPreferences.getThemeColor(getActivity());
			((SettingsActivity) getActivity()).applyThemeColor(color);
			return true;
		} else if (preference == tintedStatusBarPref) {
			// restart the activity with a fade transition
			getActivity().overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			getActivity().finish();
			getActivity().overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			startActivity(getActivity().getIntent());
			return true;
		}
		// False leaves the default handling for any other preference.
		return false;
	}
}
