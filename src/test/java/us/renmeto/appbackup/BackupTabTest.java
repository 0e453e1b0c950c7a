/*
 * Drives the backup tab, AppListFragment, through a live MainActivity built by the AppTest
 * helpers. Each case starts the main screen, acts on rows, buttons, menus or package broadcasts,
 * and then asserts on the rows, the files, the dialogs or the intents started. Backups and package
 * events finish off the main thread, so results are awaited with Device.idleUntil, which pumps the
 * main looper until a condition holds. With no names given, startMain lists Camera, Notes, Weather
 * and the app itself. backups(...) seeds the backup folder that the restore tab, BackupFragment,
 * reads.
 */
package us.renmeto.appbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.widget.ImageButton;

import com.afollestad.materialdialogs.DialogAction;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import us.lanlelin.backup.AppListFragment;
import us.lanlelin.backup.BackupFragment;
import us.lanlelin.prefs.AppPreferences;

public class BackupTabTest extends AppTest {

	@Test
	public void listsEachInstalledAppWithVersionSizeAndDate() throws Exception {
		startMain();
		// containsAll is used rather than equals because the app's own row is listed as well.
		assertTrue(labels(AppListFragment.class).containsAll(Arrays.asList("Camera", "Notes", "Weather")));
		AppEntry notes = entry(AppListFragment.class, "Notes");
		assertEquals("2.1", notes.getVersionName());
		assertEquals("01-01-2015", notes.getDate());
		// Only the unit is checked, because the number depends on the size of the sample APK file.
		assertTrue(notes.getSizeText().endsWith("B"));
	}

	@Test
	public void backsUpTheSelectedAppsIntoTheBackupFolder() throws Exception {
		startMain();
		tap(AppListFragment.class, "Notes");
		tap(AppListFragment.class, "Weather");
		// The bkp button starts the copy in the background; the restore tab listing two backups is
		// the sign that both copies are done.
		view(AppListFragment.class, R.id.bkp).performClick();
		Device.idleUntil(() -> labels(BackupFragment.class).size() == 2);
		// Backups are named from the label and the version name, so Notes at 2.1 becomes "Notes
		// 2.1.apk"; Camera was not selected and gets no file.
		assertTrue(new File(backupFolder(), "Notes 2.1.apk").exists());
		assertTrue(new File(backupFolder(), "Weather 4.2.apk").exists());
		assertFalse(new File(backupFolder(), "Camera 1.0.apk").exists());
		assertTrue(entry(AppListFragment.class, "Notes").isBackedUp());
		assertFalse(entry(AppListFragment.class, "Camera").isBackedUp());
	}

	@Test
	public void backsUpIntoAChosenDocumentTreeAsApks() throws Exception {
		// The tree folder lies in the app's data directory, next to the notes.apk that
		// Device.install wrote, and the copy's length is compared with that file.
		File data = RuntimeEnvironment.getApplication().getDataDir();
		File tree = new File(data, "tree");
		Uri uri = TreeProvider.install(tree);
		startMain();
		// The backup Uri is set after the screen is up, so the backup started by the click below
		// must pick up a Uri that was set while the screen was showing.
		AppPreferences.setBackupUri(uri, activity);
		tap(AppListFragment.class, "Notes");
		view(AppListFragment.class, R.id.bkp).performClick();
		Device.idleUntil(() -> entry(AppListFragment.class, "Notes").isBackedUp());
		assertEquals(new File(data, "notes.apk").length(), new File(tree, "Notes 2.1.apk").length());
		// TreeProvider.types records the MIME type each created document was given, keyed by its
		// display name.
		assertEquals("application/vnd.android.package-archive", TreeProvider.types.get("Notes 2.1.apk"));
	}

	@Test
	public void backupWithNothingSelectedSaysSo() throws Exception {
		startMain();
		view(AppListFragment.class, R.id.bkp).performClick();
		// The toast is read straight after the click, with no waiting, so the empty selection is
		// caught on the main thread before any background work starts.
		assertEquals("select app first!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedBackupIsReportedAndCanBeMailed() throws Exception {
		startMain();
		// Removing the installed APK file makes the copy fail for Notes.
		new File(entry(AppListFragment.class, "Notes").getApkPath()).delete();
		tap(AppListFragment.class, "Notes");
		view(AppListFragment.class, R.id.bkp).performClick();
		// While the copy runs, latestDialog() may still be null or some other dialog, so it is
		// checked for null before its title is read.
		Device.idleUntil(() -> latestDialog() != null && "Unable to save".equals(latestDialog().getTitleView().getText().toString()));
		assertFalse(entry(AppListFragment.class, "Notes").isBackedUp());
		// The positive button sends a chooser, and the mail itself is its EXTRA_INTENT. The mail
		// body names the failed app and its version and ends in a newline.
		latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Notes v2.1\n", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void uninstallsAndSharesTheSelectedApps() throws Exception {
		startMain();
		tap(AppListFragment.class, "Notes");
		// Delete asks for confirmation first. Only after the positive button is an uninstall
		// intent started, and just one, for the one selected app.
		view(AppListFragment.class, R.id.delete).performClick();
		latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
		Intent uninstall = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals(Uri.parse("package:com.example.notes"), uninstall.getData());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Notes stays selected after the uninstall request, so the long press on Camera makes two
		// selected apps and the share carries two streams.
		longPress(AppListFragment.class, "Camera");
		clickActionItem(AppListFragment.class, R.string.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	@Test
	public void rowMenuLaunchesViewsUninstallsSharesAndShowsDetails() throws Exception {
		startMain();
		// items and actions are parallel: choosing items[i] from Camera's row menu must start an
		// intent whose action is actions[i]. The popup closes after each choice, so it is opened
		// again on every round.
		String[] items = { "Launch", "View in store", "Uninstall", "Share", "App details" };
		String[] actions = { "com.example.camera", Intent.ACTION_VIEW, Intent.ACTION_DELETE, Intent.ACTION_CHOOSER,
				"android.settings.APPLICATION_DETAILS_SETTINGS" };
		for (int i = 0; i < items.length; i++) {
			// Rows are sorted with the app itself first, then Camera.
			list(AppListFragment.class).getChildAt(1).findViewById(R.id.optionbutton).performClick();
			clickPopupItem(items[i]);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(items[i], actions[i], intent.getAction());
			// Only intents that carry a data Uri are checked for Camera's package.
			if (intent.getData() != null) {
				assertTrue(intent.getData().toString().contains("com.example.camera"));
			}
		}
	}

	@Test
	public void sortsByEachOrderOfTheMenu() throws Exception {
		// One backup, of Notes, makes the status orders differ from the name orders.
		backups("notes");
		startMain();
		// orders and expected are parallel: after orders[i] is chosen from the menu, the tab must
		// list exactly expected[i]. For example, sortbystatus puts the backed-up Notes first.
		int[] orders = { R.id.sortbyname, R.id.sortbynamed, R.id.sortbystatus, R.id.sortbystatusd,
				R.id.sortbyinstalltime, R.id.sortbyinstalltimed, R.id.sortbyinstalled, R.id.sortbynotinstalled };
		String[][] expected = { { "App Backup", "Camera", "Notes", "Weather" },
				{ "Weather", "Notes", "Camera", "App Backup" }, { "Notes", "Camera", "Weather", "App Backup" },
				{ "App Backup", "Weather", "Camera", "Notes" }, { "App Backup", "Notes", "Camera", "Weather" },
				{ "Weather", "Camera", "Notes", "App Backup" }, { "Notes", "App Backup", "Camera", "Weather" },
				{ "App Backup", "Camera", "Weather", "Notes" } };
		for (int i = 0; i < orders.length; i++) {
			clickOption(orders[i]);
			assertEquals(Arrays.asList(expected[i]), labels(AppListFragment.class));
		}
	}

	@Test
	public void eachTabRemembersItsOrderAcrossRestarts() throws Exception {
		backups("notes", "camera");
		startMain();
		// Sorts the backup tab by name descending, then switches the pager to the restore tab,
		// item 1, where the same menu sorts that tab by name.
		clickOption(R.id.sortbynamed);
		((android.support.v4.view.ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
		clickOption(R.id.sortbyname);
		// A fresh MainActivity stands for a restart. Both lists have to reload, two backups and
		// four apps, before the orders can be compared.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device.idleUntil(() -> labels(BackupFragment.class).size() == 2 && labels(AppListFragment.class).size() == 4);
		assertEquals(Arrays.asList("Weather", "Notes", "Camera", "App Backup"), labels(AppListFragment.class));
		assertEquals(Arrays.asList("Camera", "Notes"), labels(BackupFragment.class));
		// The rebuilt screen opens on the backup tab, so its menu checks that tab's order and not
		// the restore tab's.
		assertTrue(optionsMenu().findItem(R.id.sortbynamed).isChecked());
	}

	@Test
	public void filtersByTheSearchText() throws Exception {
		startMain();
		SearchView search = (SearchView) optionsMenu().findItem(R.id.action_search).getActionView();
		// "CA" keeps only Camera, so matching ignores case; the empty query then restores all four
		// rows.
		search.setQuery("CA", false);
		Device.idleUntil(() -> labels(AppListFragment.class).equals(Arrays.asList("Camera")));
		search.setQuery("", false);
		Device.idleUntil(() -> labels(AppListFragment.class).size() == 4);
	}

	@Test
	public void anAppUninstalledUnderASearchStaysGoneWhenTheSearchIsCleared() throws Exception {
		startMain();
		SearchView search = (SearchView) optionsMenu().findItem(R.id.action_search).getActionView();
		search.setQuery("o", false);
		// Only Notes contains an "o", so it is the one row left.
		Device.idleUntil(() -> labels(AppListFragment.class).equals(Arrays.asList("Notes")));
		// The loader waits for this lock, so its reload can't hide what the tab itself does.
		synchronized (AppBackup.class) {
			// The package is removed and the removal is broadcast, so the tab drops Notes from its
			// filtered rows while the lock keeps the loader from reloading.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.notes");
			RuntimeEnvironment.getApplication().sendBroadcast(
					new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
			Device.idleUntil(() -> labels(AppListFragment.class).isEmpty());
			search.setQuery("", false);
			// Clearing the query rebuilds the rows from the tab's full list, which must no longer
			// hold Notes.
			Device.idleUntil(() -> labels(AppListFragment.class).size() > 0);
			assertFalse(labels(AppListFragment.class).contains("Notes"));
		}
	}

	@Test
	public void selectsByTapAndLongPressWithTheCountInTheActionMode() throws Exception {
		startMain();
		// A plain tap selects without opening the action mode; the long press opens it, and its
		// title counts the selection.
		tap(AppListFragment.class, "Notes");
		assertTrue(entry(AppListFragment.class, "Notes").isSelected());
		assertNull(actionMode(AppListFragment.class));
		longPress(AppListFragment.class, "Camera");
		assertEquals("2 selected", actionMode(AppListFragment.class).getTitle());
		tap(AppListFragment.class, "Notes");
		assertEquals("1 selected", actionMode(AppListFragment.class).getTitle());
		// Unselecting the last selected app closes the action mode.
		tap(AppListFragment.class, "Camera");
		assertNull(actionMode(AppListFragment.class));
		assertFalse(entry(AppListFragment.class, "Camera").isSelected());
	}

	@Test
	public void theCheckButtonSelectsTheNotBackedUpThenAllThenNone() throws Exception {
		// Notes has a backup, so the first press leaves it out.
		backups("notes");
		startMain();
		ImageButton check = checkButton(AppListFragment.class);
		// The button cycles through three states. The first press selects the apps with no backup
		// and shows btn_check_on_disable_holo_light, the second selects all, and the third selects
		// none.
		check.performClick();
		assertFalse(entry(AppListFragment.class, "Notes").isSelected());
		assertTrue(entry(AppListFragment.class, "Camera").isSelected());
		assertEquals(R.drawable.btn_check_on_disable_holo_light, shadowOf(check.getDrawable()).getCreatedFromResId());
		check.performClick();
		assertTrue(entry(AppListFragment.class, "Notes").isSelected());
		check.performClick();
		for (String label : labels(AppListFragment.class)) {
			assertFalse(entry(AppListFragment.class, label).isSelected());
		}
	}

	@Test
	public void packageBroadcastsUpdateBothTabs() throws Exception {
		// A Weather backup exists while only Notes and Camera are installed, so the restore tab
		// lists Weather unmarked.
		backups("weather");
		startMain("notes", "camera");
		assertFalse(entry(BackupFragment.class, "Weather").isBackedUp());
		// Installing Weather and sending PACKAGE_ADDED must both add its row to the backup tab and
		// mark its backup on the restore tab.
		Device.install("weather", 1450070400000L);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.weather")));
		Device.idleUntil(() -> labels(AppListFragment.class).contains("Weather")
				&& entry(BackupFragment.class, "Weather").isBackedUp());

		// Deleting the package and sending PACKAGE_REMOVED must undo both changes.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.example.weather");
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.weather")));
		Device.idleUntil(() -> !labels(AppListFragment.class).contains("Weather")
				&& !entry(BackupFragment.class, "Weather").isBackedUp());
	}

	@Test
	public void eachTabHearsEachPackageEventOnce() throws Exception {
		startMain();
		// The same PACKAGE_CHANGED is sent three times, and each send is followed by one pass of
		// the looper.
		Intent changed = new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.example.notes"));
		for (int i = 0; i < 3; i++) {
			RuntimeEnvironment.getApplication().sendBroadcast(changed);
			Device.idleUntil(() -> true);
		}
		// The two tabs and the app list's loader.
		assertEquals(3, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(changed).size());
	}
}
