/*
 * Drives the restore tab, BackupFragment, which lists the APK files in the backup folder and marks
 * those whose app is installed. backups(...) seeds the folder with files such as notes.apk, and
 * startMain with names installs only those packages, so some backups have no installed app. Cases
 * act on rows, on the bkp and delete buttons, on the row menu and on the search box. They then
 * wait with Device.idleUntil and check the rows, the files on disk and the backup tab's marks,
 * since a deletion on this tab has to show on both tabs.
 */
package us.renmeto.appbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SearchView;

import com.afollestad.materialdialogs.DialogAction;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import us.lanlelin.backup.AppListFragment;
import us.lanlelin.backup.BackupFragment;

public class RestoreTabTest extends AppTest {

	@Test
	public void listsTheBackupsWithThoseInstalledMarked() throws Exception {
		backups("notes", "weather");
		startMain("notes", "camera");
		// Not installed first, then by name.
		assertEquals(Arrays.asList("Weather", "Notes"), labels(BackupFragment.class));
		// The marks agree across the tabs: the installed Notes is marked on both, Weather's backup
		// has no installed app, and Camera has no backup.
		assertTrue(entry(BackupFragment.class, "Notes").isBackedUp());
		assertFalse(entry(BackupFragment.class, "Weather").isBackedUp());
		assertTrue(entry(AppListFragment.class, "Notes").isBackedUp());
		assertFalse(entry(AppListFragment.class, "Camera").isBackedUp());
	}

	@Test
	public void deletesTheSelectedBackupsAfterConfirming() throws Exception {
		backups("notes", "camera", "weather");
		startMain("notes", "camera");
		tap(BackupFragment.class, "Camera");
		// Delete asks for confirmation first; the backup tab dropping Camera's mark is the sign
		// that the file is gone.
		view(BackupFragment.class, R.id.delete).performClick();
		latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
		Device.idleUntil(() -> !entry(AppListFragment.class, "Camera").isBackedUp());
		assertEquals(Arrays.asList("Weather", "Notes"), labels(BackupFragment.class));
		// Only the chosen backup's file is removed, and Notes keeps both its file and its mark.
		assertFalse(new File(backupFolder(), "camera.apk").exists());
		assertTrue(new File(backupFolder(), "notes.apk").exists());
		assertTrue(entry(AppListFragment.class, "Notes").isBackedUp());
	}

	@Test
	public void installsAndSharesTheSelectedBackups() throws Exception {
		backups("notes", "weather");
		startMain("notes");
		tap(BackupFragment.class, "Weather");
		// On this tab bkp installs: it starts a view intent of the APK MIME type pointing at the
		// selected backup file.
		view(BackupFragment.class, R.id.bkp).performClick();
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath().endsWith("/weather.apk"));

		// Weather is still selected after the install request, so the long press on Notes gives
		// two files to share.
		longPress(BackupFragment.class, "Notes");
		clickActionItem(BackupFragment.class, R.string.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	@Test
	public void rowMenuInstallsSharesAndDeletes() throws Exception {
		backups("notes", "weather");
		startMain("notes");
		// Row 0 is Weather, since backups with no installed app come first. The popup is opened
		// again for each choice because it closes on one.
		list(BackupFragment.class).getChildAt(0).findViewById(R.id.optionbutton).performClick();
		clickPopupItem("Install");
		assertTrue(shadowOf(activity).getNextStartedActivity().getData().getPath().endsWith("/weather.apk"));
		list(BackupFragment.class).getChildAt(0).findViewById(R.id.optionbutton).performClick();
		clickPopupItem("Share link");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent link = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is built from the label and the store link for the backup's package.
		assertEquals("Name : Weather\nLink : market://details?id=com.example.weather",
				link.getStringExtra(Intent.EXTRA_TEXT));
		list(BackupFragment.class).getChildAt(0).findViewById(R.id.optionbutton).performClick();
		// No confirmation is clicked for the row menu's delete; the row and the file go once the
		// background work ends.
		clickPopupItem("Delete");
		Device.idleUntil(() -> labels(BackupFragment.class).equals(Arrays.asList("Notes")));
		assertFalse(new File(backupFolder(), "weather.apk").exists());
	}

	@Test
	public void aBackupDeletedUnderAFilterStaysGoneWhenTheFilterIsCleared() throws Exception {
		backups("notes", "camera", "weather");
		startMain("notes");
		((android.support.v4.view.ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
		// With the pager on the restore tab, the search box filters its rows; "a" matches Camera
		// and Weather but not Notes.
		search("a", "Camera", "Weather");
		tap(BackupFragment.class, "Camera");
		view(BackupFragment.class, R.id.delete).performClick();
		latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
		// Clearing the filter rebuilds the rows from the full list, which must have lost Camera.
		search("", "Weather", "Notes");
		// The row menu's delete, under a filter.
		search("w", "Weather");
		list(BackupFragment.class).getChildAt(0).findViewById(R.id.optionbutton).performClick();
		clickPopupItem("Delete");
		search("", "Notes");
	}

	/** Types the query into the search box the menu shows, and waits for the tab to list these. */
	private void search(String query, String... labels) throws Exception {
		// One looper pass first lets pending work, such as a deletion, settle before the query
		// changes.
		Device.idleUntil(() -> true);
		((SearchView) optionsMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
		Device.idleUntil(() -> labels(BackupFragment.class).equals(Arrays.asList(labels)));
	}

	@Test
	public void theActionModeClosesAfterItsDeleteOnlyWhenConfirmed() throws Exception {
		backups("notes", "weather");
		startMain("notes");
		longPress(BackupFragment.class, "Weather");
		clickActionItem(BackupFragment.class, R.string.delete);
		// The negative button keeps both the action mode and its selection of one.
		latestDialog().getActionButton(DialogAction.NEGATIVE).performClick();
		assertEquals("1 selected", actionMode(BackupFragment.class).getTitle());
		clickActionItem(BackupFragment.class, R.string.delete);
		// Only a confirmed delete closes the action mode and removes the backup.
		latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
		assertNull(actionMode(BackupFragment.class));
		assertEquals(Arrays.asList("Notes"), labels(BackupFragment.class));
	}
}
