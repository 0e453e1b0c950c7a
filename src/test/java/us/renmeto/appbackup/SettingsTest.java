/*
 * Exercises SettingsActivity, opened the way a user opens it, from the main screen's menu.
 * settings() starts the main screen when none is up, takes the intent that screen started and
 * builds the activity from it, and keeps its controller, the activity and the external storage
 * root in fields. screen() is the fragment shown in the container, which changes when the theme
 * settings open, and click taps a preference's row by its key. The cases cover choosing the backup
 * folder and moving the APKs into it, the theme options with their restarts and recolouring, the
 * folder picker and the auto-backup schedule.
 */
package us.renmeto.appbackup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import us.lanlelin.FolderPickerFragment;
import us.lanlelin.backup.AppListFragment;
import us.lanlelin.backup.ThemeSettingsFragment;
import us.lanlelin.prefs.AppPreferences;

public class SettingsTest extends AppTest {

	ActivityController<SettingsActivity> settingsController;
	SettingsActivity settings;
	File storage;

	/** Opens the settings from the main screen's menu. */
	SettingsActivity settings() throws Exception {
		// Reuses a main screen left by an earlier call, so settings() can open the settings a
		// second time after a restart.
		if (activity == null) {
			startMain();
		}
		storage = Environment.getExternalStorageDirectory();
		clickOption(R.id.setting);
		settingsController = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup();
		settings = settingsController.get();
		// The preference rows fill in after setup, so the list is awaited before any click.
		Device.idleUntil(() -> screen().getListView().getCount() > 0);
		return settings;
	}

	PreferenceFragment screen() {
		return (PreferenceFragment) settings.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Taps the preference's row in the list the fragment shows. */
	void click(String key) throws Exception {
		ListView list = screen().getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// The rows are the Preference objects themselves, matched by key; a key with no row
			// fails at once.
			if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
				list.performItemClick(null, i, i);
				// One looper pass after the click lets the dialog or restart it causes take place.
				Device.idleUntil(() -> true);
				return;
			}
		}
		throw new AssertionError("no " + key);
	}

	void restarted() throws Exception {
		// A restart shows as the screen finishing while it starts an intent equal, by
		// filterEquals, to the one it was opened with.
		Device.idleUntil(() -> settings.isFinishing());
		assertTrue(settings.getIntent().filterEquals(shadowOf(settings).getNextStartedActivity()));
	}

	Object barBackground() throws Exception {
		// The action bar's background is held in the private mBackground field of the support
		// library's ActionBarContainer, so it is read by reflection.
		Field f = Class.forName("android.support.v7.widget.ActionBarContainer").getDeclaredField("mBackground");
		f.setAccessible(true);
		return f.get(settings.findViewById(R.id.action_bar_container));
	}

	static List<String> items(MaterialDialog dialog) {
		List<String> items = new ArrayList<String>();
		ListAdapter adapter = dialog.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Collects each list row's item as text, in adapter order.
			items.add(adapter.getItem(i).toString());
		}
		return items;
	}

	void moved(File folder) throws Exception {
		// A move counts as done once the scanpath summary shows the new folder's path.
		Device.idleUntil(() -> folder.getPath().equals(screen().findPreference("scanpath").getSummary()));
	}

	@Test
	public void choosingAWritableFolderSavesItAndMovesTheApks() throws Exception {
		settings();
		File old = new File(AppPreferences.getBackupDirectory(settings));
		old.mkdirs();
		// Two APKs are placed in the current folder; the move must keep their bytes and leave the
		// old folder empty.
		Files.write(new File(old, "Notes 2.1.apk").toPath(), new byte[] {1, 2, 3});
		Files.write(new File(old, "Camera 1.0.apk").toPath(), new byte[] {4});
		File folder = new File(storage, "NewBackups");
		folder.mkdirs();
		settings.onFolderSelected(folder);
		moved(folder);
		assertEquals(folder.getPath(), AppPreferences.getBackupDirectory(settings));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(folder, "Notes 2.1.apk").toPath()));
		assertTrue(new File(folder, "Camera 1.0.apk").exists());
		assertEquals(0, old.list().length);

		// Clicking scanpath opens the system's folder-tree picker.
		click("scanpath");
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(settings).getNextStartedActivity().getAction());
	}

	@Test
	public void aTreeFromTheSystemPickerBecomesTheBackupFolderAndTakesTheApks() throws Exception {
		settings();
		File tree = new File(storage, "Apps");
		Uri uri = TreeProvider.install(tree);
		// The media store's one file lies in a folder below the storage's root.
		new File(storage, "DCIM").mkdirs();
		new File(storage, "DCIM/photo.jpg").createNewFile();
		File old = new File(AppPreferences.getBackupDirectory(settings));
		old.mkdirs();
		Files.write(new File(old, "Notes 2.1.apk").toPath(), new byte[] {1, 2, 3});
		click("scanpath");
		// Answers the picker with the tree's Uri and with read and write grants, as the system
		// would.
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		moved(tree);
		assertEquals(tree.getPath(), AppPreferences.getBackupDirectory(settings));
		// The APK is copied through the document provider: its bytes are kept, the APK MIME type
		// is recorded, and the old folder is emptied.
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(tree, "Notes 2.1.apk").toPath()));
		assertEquals("application/vnd.android.package-archive", TreeProvider.types.get("Notes 2.1.apk"));
		assertEquals(0, old.list().length);
	}

	@Test
	public void anApkThatCannotBeMovedIsReportedAndKept() throws Exception {
		settings();
		File old = new File(AppPreferences.getBackupDirectory(settings));
		old.mkdirs();
		Files.write(new File(old, "Notes 2.1.apk").toPath(), new byte[] {1});
		File folder = new File(storage, "Taken");
		// A folder with the APK's own name in the target blocks the move.
		new File(folder, "Notes 2.1.apk").mkdirs();
		// The count of open files is taken before the move, so that afterwards it shows the failed
		// copy closed what it opened.
		int open = Device.openFiles();
		settings.onFolderSelected(folder);
		Device.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Unable to Move", ((android.widget.TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
		// The APK that could not be moved stays in the old folder.
		assertTrue(new File(old, "Notes 2.1.apk").exists());
		assertEquals(open, Device.openFiles());
	}

	@Test
	public void anUnwritableFolderShowsThePathErrorAndSavesNothing() throws Exception {
		settings();
		String before = AppPreferences.getBackupDirectory(settings);
		// plain is a file, so the folder plain/sub can never be created.
		File plain = new File(storage, "plain");
		plain.createNewFile();
		settings.onFolderSelected(new File(plain, "sub"));
		// The error dialog is up right after the call, with no waiting.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Unable to Set Backup Path", ((android.widget.TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
		assertEquals(before, AppPreferences.getBackupDirectory(settings));
		// Neither the backup folder nor the new_backup entry of the backup preferences is written.
		assertFalse(settings.getSharedPreferences("backup", 0).contains("new_backup"));
	}

	@Test
	public void theSuggestCheckboxIsStoredAndShownAgain() throws Exception {
		settings();
		// Unchecking suggest stores false under check_app2sd in the notify preferences, and
		// reopening the settings shows it unchecked.
		click("suggest");
		assertFalse(settings.getSharedPreferences("notify", 0).getBoolean("check_app2sd", true));
		settings();
		assertFalse(((CheckBoxPreference) screen().findPreference("suggest")).isChecked());
	}

	@Test
	public void themeSettingsRestartOrRecolour() throws Exception {
		settings();
		click("theme");
		assertTrue(screen() instanceof ThemeSettingsFragment);
		// Opening the theme settings replaces the fragment, and the action bar starts in the theme
		// colour.
		assertEquals(new ColorDrawable(AppPreferences.getThemeColor(settings)).getColor(),
				((ColorDrawable) barBackground()).getColor());
		click("solid_action_bar");
		// Turning solid_action_bar off replaces the bar's theme-colour background, and turning it
		// on again restores that colour, with no restart.
		assertFalse(barBackground() instanceof ColorDrawable
				&& ((ColorDrawable) barBackground()).getColor() == AppPreferences.getThemeColor(settings));
		click("solid_action_bar");
		assertEquals(AppPreferences.getThemeColor(settings), ((ColorDrawable) barBackground()).getColor());

		// Changing tinted_status_bar restarts the settings screen.
		click("tinted_status_bar");
		restarted();

		settings();
		click("theme");
		click("base_theme");
		shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // "0", light
		restarted();
		// activity is cleared so that startMain builds a new main screen, which comes up in the
		// light base theme.
		activity = null;
		startMain();
		assertFalse(MainActivity.isDarkTheme());
		assertEquals(activity.getResources().getColor(R.color.background_material_light),
				((ColorDrawable) activity.findViewById(R.id.viewpager).getBackground()).getColor());
	}

	@Test
	public void themeColourWithoutProOffersPro() throws Exception {
		settings();
		click("theme");
		click("theme_color");
		// Without Pro, the colour row offers Pro instead of a chooser, and its positive button
		// opens the store page of the Pro app.
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals("Go Pro", dialog.getTitleView().getText().toString());
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		assertEquals("market://details?id=us.renmeto.appbackuppro",
				shadowOf(settings).getNextStartedActivity().getDataString());
	}

	@Test
	public void themeColourWithProRecoloursTheMainScreen() throws Exception {
		settings();
		// With Pro set, the colour row opens a chooser whose swatch with tag 0 is red.
		AppPreferences.setBooleanPreference("proversion", true);
		click("theme");
		click("theme_color");
		MaterialDialog chooser = (MaterialDialog) ShadowDialog.getLatestDialog();
		chooser.getCustomView().findViewById(R.id.grid).findViewWithTag(0).performClick();
		int red = settings.getResources().getColor(R.color.red);
		assertEquals(red, AppPreferences.getThemeColor(settings));
		// The choice is saved and broadcast as theme_color_changed, with the colour as its color
		// extra.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "theme_color_changed".equals(i.getAction())).findFirst().get();
		assertEquals(red, sent.getIntExtra("color", 0));
		// The main screen takes the new colour without a restart: the bkp button text, the static
		// themeColor and the tab bar.
		Device.idleUntil(() -> {
			activity = controller.get(); // opening the theme settings may have recreated it
			return ((Button) view(AppListFragment.class, R.id.bkp)).getCurrentTextColor() == red;
		});
		assertEquals(red, MainActivity.themeColor);
		assertEquals(red, ((ColorDrawable) ((TabLayout) activity.findViewById(R.id.tabs)).getBackground()).getColor());
	}

	@Test
	public void aColourChooserRebuiltWithItsScreenClosesForWantOfItsListener() throws Exception {
		settings();
		AppPreferences.setBooleanPreference("proversion", true);
		click("theme");
		click("theme_color");
		// The settings activity is rebuilt while the chooser is up. Afterwards no COLOR_SELECTOR
		// fragment may remain, and the dialog must be shut.
		settings = settingsController.recreate().get();
		Device.idleUntil(() -> true);
		assertNull(settings.getSupportFragmentManager().findFragmentByTag("COLOR_SELECTOR"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void folderPickerBrowsesUpIntoAndStopsAtTheRoot() throws Exception {
		settings();
		// b/inner is nested inside b, and a plain file, z.txt, sits beside the folders.
		for (String name : new String[] {"b", "A", "c", "b/inner"}) {
			new File(storage, name).mkdirs();
		}
		new File(storage, "z.txt").createNewFile();
		FolderPickerFragment picker = new FolderPickerFragment();
		picker.show(settings.getFragmentManager(), "FOLDER_SELECTOR");
		settings.getFragmentManager().executePendingTransactions();
		MaterialDialog dialog = (MaterialDialog) picker.getDialog();
		assertEquals(storage.getPath(), dialog.getTitleView().getText().toString());
		// The list starts with "..." for the parent, followed only by folders sorted without
		// regard to case: A, b, c. The file z.txt is left out.
		assertEquals(Arrays.asList("...", "A", "b", "c"), items(dialog));
		// Choosing b, at index 2, enters it, and "..." at index 0 goes back up.
		picker.onSelection(dialog, null, 2, "b");
		assertEquals(new File(storage, "b").getPath(), dialog.getTitleView().getText().toString());
		assertEquals(Arrays.asList("...", "inner"), items(dialog));
		picker.onSelection(dialog, null, 0, "...");
		assertEquals(storage.getPath(), dialog.getTitleView().getText().toString());
		// Going up until the "..." row is gone ends at "/", where there is no parent to offer.
		while (items(dialog).get(0).equals("...")) {
			picker.onSelection(dialog, null, 0, "...");
		}
		assertEquals("/", dialog.getTitleView().getText().toString());

		// tmp is entered from the root by its index in the list, and a folder below the root
		// offers "..." again.
		picker.onSelection(dialog, null, items(dialog).indexOf("tmp"), "tmp");
		assertEquals("/tmp", dialog.getTitleView().getText().toString());
		assertEquals("...", items(dialog).get(0));
	}

	@Test
	public void folderPickerReportsTheCurrentFolder() throws Exception {
		settings();
		new File(storage, "A").mkdirs();
		FolderPickerFragment picker = new FolderPickerFragment();
		picker.show(settings.getFragmentManager(), "FOLDER_SELECTOR");
		settings.getFragmentManager().executePendingTransactions();
		MaterialDialog dialog = (MaterialDialog) picker.getDialog();
		picker.onSelection(dialog, null, 1, "A");
		// The positive button picks the folder the picker is showing, here A, and the move follows
		// as it does with onFolderSelected.
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		moved(new File(storage, "A"));
		assertEquals(new File(storage, "A").getPath(), AppPreferences.getBackupDirectory(settings));
	}

	@Test
	public void scheduleSetsOrCancelsTheAutoBackupAlarm() throws Exception {
		settings();
		SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment) screen();
		Preference schedule = fragment.findPreference("schedule");
		AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
		// days is indexed by the schedule value: value v repeats every days[v] days. Index 0 is
		// unused because "0" cancels.
		long[] days = {0, 1, 7, 30};
		for (int value = 1; value <= 3; value++) {
			assertTrue(fragment.onPreferenceChange(schedule, String.valueOf(value)));
			List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
			// There is exactly one alarm after each change, so a new value replaces the previous
			// alarm rather than adding one.
			assertEquals(1, scheduled.size());
			assertEquals(days[value] * AlarmManager.INTERVAL_DAY, scheduled.get(0).getIntervalMs());
			// The alarm's PendingIntent must target AutoBackupService.
			assertEquals(AutoBackupService.class.getName(), shadowOf(scheduled.get(0).operation)
					.getSavedIntent().getComponent().getClassName());
		}
		// The value "0" removes the alarm.
		fragment.onPreferenceChange(schedule, "0");
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}
}
