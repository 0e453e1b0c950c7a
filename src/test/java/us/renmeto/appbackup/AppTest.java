/*
 * A shared base for Robolectric tests of the main screen. It sets up storage and sample apps,
 * starts MainActivity and waits for both tabs. Its helpers find a tab's fragment, read its list,
 * tap or long-press rows, and drive dialogs, popup menus, action modes and the options menu. The
 * abstract class holds no tests; subclasses do. Before each test the backup folder is emptied, and
 * after each test any running reload is waited out, so that no files or loader results carry over
 * to the next test.
 */
package us.renmeto.appbackup;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;

import us.lanlelin.backup.AppListFragment;
import us.lanlelin.backup.BackupFragment;
import us.lanlelin.prefs.AppPreferences;

/**
 * Starts the main screen as Android would, on a device with the three sample apps installed, and
 * reads what its two tabs list.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Set by startMain, or assigned by a subclass that builds the activity itself; finishReload
	 * reads activity to find the loader.
	 */
	ActivityController<MainActivity> controller;
	MainActivity activity;

	/** The backup folder outlives a test, as on a device: each test starts it empty. */
	@Before
	public void emptyBackupFolder() {
		// listFiles returns null when the folder does not exist yet, which the loop's guard allows
		// for.
		File[] files = new File(backupFolder()).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}

	/**
	 * A reload that a package event started may still run when a test ends. It finishes here, so
	 * that its result does not reach the next test's new device.
	 */
	@After
	public void finishReload() throws Exception {
		// The loader the activity registered under id 1; activity is null in tests that never
		// started it.
		Loader<?> loader = activity == null ? null : activity.getSupportLoaderManager().getLoader(1);
		if (loader != null) {
			// mTask is AsyncTaskLoader's private field for the load in progress; it is null when
			// no load runs, so polling it waits for the reload to end.
			Field task = AsyncTaskLoader.class.getDeclaredField("mTask");
			task.setAccessible(true);
			Device.idleUntil(() -> task.get(loader) == null);
		}
	}

	MainActivity startMain() throws Exception {
		return startMain("notes", "camera", "weather");
	}

	/** Installs the named sample apps, then starts the main screen and waits for both lists. */
	MainActivity startMain(String... installed) throws Exception {
		Device.mountStorage();
		for (int i = 0; i < installed.length; i++) {
			// Install times grow by 86400000 ms per app, so each app gets a distinct time in the
			// order given.
			Device.install(installed[i], 1420070400000L + i * 86400000L);
		}
		// setup drives create, start, post-create, resume and visible, as a launch would.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The backups tab only needs its adapter, since the backup folder may be empty, but the
		// installed apps tab must have rows.
		Device.idleUntil(() -> list(BackupFragment.class).getAdapter() != null
				&& list(AppListFragment.class).getCount() > 0);
		return activity;
	}

	<T extends Fragment> T fragment(Class<T> type) {
		// Returns the first fragment of the type, and a subclass instance also matches; with none,
		// it throws AssertionError naming the type, which fails the test.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) {
				return type.cast(fragment);
			}
		}
		throw new AssertionError("no " + type);
	}

	View view(Class<? extends Fragment> tab, int id) {
		// Throws NullPointerException if the fragment has no view yet.
		return fragment(tab).getView().findViewById(id);
	}

	ListView list(Class<? extends Fragment> tab) {
		return (ListView) view(tab, R.id.appslist);
	}

	/** The labels the tab lists, in order. */
	List<String> labels(Class<? extends Fragment> tab) {
		List<String> labels = new ArrayList<String>();
		Adapter adapter = list(tab).getAdapter();
		// With no adapter the result is an empty list, not an error.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			labels.add(((AppEntry) adapter.getItem(i)).getLabel());
		}
		return labels;
	}

	AppEntry entry(Class<? extends Fragment> tab, String label) {
		// indexOf takes the first match, so when labels repeat, the first such row is returned.
		int position = labels(tab).indexOf(label);
		if (position < 0) {
			throw new AssertionError("no row " + label);
		}
		return (AppEntry) list(tab).getAdapter().getItem(position);
	}

	/** Taps the row, as the list passes a tap on it. */
	void tap(Class<? extends Fragment> tab, String label) {
		ListView list = list(tab);
		int position = labels(tab).indexOf(label);
		// getView builds a fresh row, because the row may be scrolled off and have no child view;
		// performItemClick then calls the item click listener with position as both position and
		// id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Long-presses the row, as the list passes a long press on it. */
	void longPress(Class<? extends Fragment> tab, String label) {
		ListView list = list(tab);
		int position = labels(tab).indexOf(label);
		// The view argument is null, so only the position and id reach the listener.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	String backupFolder() {
		// Called first so the folder is chosen as the app list loader chooses it before each load.
		StoragePaths.useRemovableStorage();
		return AppPreferences.getBackupDirectory(RuntimeEnvironment.getApplication());
	}

	/** Puts backups of the sample apps in the backup folder, as an earlier backup left them. */
	void backups(String... names) throws Exception {
		for (String name : names) {
			// Each file is named after the app with .apk added, for example notes.apk for "notes".
			Device.writeApk(name, new File(backupFolder(), name + ".apk"));
		}
	}

	MaterialDialog latestDialog() {
		// The cast fails if the latest dialog is not a MaterialDialog; the result is null when no
		// dialog has been shown.
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps the item with this title in the popup menu on screen. */
	void clickPopupItem(String title) {
		// The popup is taken to be the newest window, which is last in the window manager's list.
		List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
		ListView menu = menuList(roots.get(roots.size() - 1));
		for (int i = 0; i < menu.getCount(); i++) {
			if (title.equals(((MenuItem) menu.getItemAtPosition(i)).getTitle().toString())) {
				// A null view is passed, so the menu's listener works from the position alone.
				menu.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private static ListView menuList(View view) {
		// A ListView counts as the menu only if its first item is a MenuItem, which leaves the app
		// lists out; the search goes depth first, so the first match in child order wins.
		if (view instanceof ListView && ((ListView) view).getCount() > 0
				&& ((ListView) view).getItemAtPosition(0) instanceof MenuItem) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = menuList(((ViewGroup) view).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	/** The tab's action mode, as the action bar shows it. */
	ActionMode actionMode(Class<? extends Fragment> tab) throws Exception {
		// Read by reflection from the tab's own class, so the test gets the same action mode the
		// fragment holds, or null when none is active.
		Field field = tab.getDeclaredField("actionMode");
		field.setAccessible(true);
		return (ActionMode) field.get(fragment(tab));
	}

	/** Taps the action mode's item with this title. */
	void clickActionItem(Class<? extends Fragment> tab, int title) throws Exception {
		// title is the item's id and flags 0 add nothing; this throws NullPointerException when no
		// action mode is active.
		actionMode(tab).getMenu().performIdentifierAction(title, 0);
	}

	/** Taps a menu item of the main screen's options menu. */
	void clickOption(int id) {
		// Robolectric's shadow passes the item with this id to the activity's options item
		// handling.
		shadowOf(activity).clickMenuItem(id);
	}

	/** The options menu as the action bar shows it. */
	Menu optionsMenu() {
		// The support toolbar with appcompat's action_bar id holds the menu the action bar shows.
		return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	/** The tab's check button, beside its delete button. */
	ImageButton checkButton(Class<? extends Fragment> tab) {
		// check1 is looked up only under the delete button's parent, so the button found is the
		// one next to this tab's delete button.
		return (ImageButton) ((View) view(tab, R.id.delete).getParent()).findViewById(R.id.check1);
	}
}
