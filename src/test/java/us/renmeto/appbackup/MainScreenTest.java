/*
 * Checks the frame of MainActivity around its two tabs: the tab bar, the navigation drawer and its
 * rows, the options menu with its store links, quitting, the Pro unlock, the launch-counting rate
 * prompt and the status bar tint. Each case starts the screen through the AppTest helpers and
 * reads the intents it starts from the activity's shadow. drawerSettles draws the window again and
 * again because the drawer only moves as frames are drawn. statusBarTint finds the tint as the
 * last child of the window's decor.
 */
package us.renmeto.appbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.security.Permission;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import us.lanlelin.backup.AppListFragment;
import us.lanlelin.prefs.AppPreferences;

public class MainScreenTest extends AppTest {

	@Test
	public void opensWithBothTabsTheDrawerAndTheMenu() throws Exception {
		startMain();
		TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
		assertEquals(2, tabs.getTabCount());
		assertEquals("Backup", tabs.getTabAt(0).getText());
		assertEquals("Restore", tabs.getTabAt(1).getText());
		// There are seven rows: a first row that starts nothing and six that each open something,
		// as the drawer case below checks.
		assertEquals(7, drawerList().getCount());
		assertNotNull(optionsMenu().findItem(R.id.action_search));
		assertNotNull(optionsMenu().findItem(R.id.quit));
		// The home button opens the drawer.
		clickOption(android.R.id.home);
		drawerSettles(true);
	}

	@Test
	public void eachTabsMenuWorksBeforeItsFirstListArrives() throws Exception {
		// Storage and one package are set up by hand here instead of through startMain, so that
		// the screen can be built inside the lock.
		Device.mountStorage();
		Device.install("notes", 1420070400000L);
		// The loader waits for this lock in AppBackup.loadInstalledApps, so no list arrives yet.
		synchronized (AppBackup.class) {
			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Sort and reload are chosen on both tabs while no list has loaded, and none of them
			// may fail. The null adapter shows that the list really is still missing.
			clickOption(R.id.sortbynamed);
			((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
			clickOption(R.id.sortbyname);
			clickOption(R.id.reload);
			assertNull(list(AppListFragment.class).getAdapter());
		}
		Device.idleUntil(() -> labels(AppListFragment.class).size() == 2);
		// Once the lock is released, the list arrives in the name-descending order chosen before
		// it existed, so Notes comes before App Backup.
		assertEquals(Arrays.asList("Notes", "App Backup"), labels(AppListFragment.class));
	}

	@Test
	public void aClosedMainScreenNoLongerFollowsTheThemeSettings() throws Exception {
		startMain();
		// The screen is taken through its whole shutdown before the theme setting changes.
		controller.pause().stop().destroy();
		// A destroyed screen that still listened would try to rebuild itself, and fail.
		AppPreferences.setBooleanPreference("solid_action_bar", false);
		// One pass of the looper delivers any pending change notice; the case passes if nothing
		// throws.
		Device.idleUntil(() -> true);
	}

	@Test
	public void drawerRowsOpenWhatTheyName() throws Exception {
		startMain();
		String[] expected = { "market://details?id=us.renmeto.materialapp2sd",
				"market://details?id=us.renmeto.materialtaskiller", "market://details?id=us.renmeto.appshare",
				SettingsActivity.class.getName(), "market://search?q=sampledev", Intent.ACTION_CHOOSER };
		// Row n maps to expected[n - 1]. Each row is compared by its data string, or else its
		// target class, or else its action, whichever the started intent has.
		for (int row = 1; row <= 6; row++) {
			clickOption(android.R.id.home);
			drawerSettles(true);
			// The drawer shuts after a row is chosen, and it must settle shut before the home
			// button can open it for the next row.
			drawerList().performItemClick(null, row, row);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			String seen = intent.getDataString() != null ? intent.getDataString()
					: intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
			assertEquals(expected[row - 1], seen);
			drawerSettles(false);
		}
		// Row 0 is clicked last and must start nothing.
		drawerList().performItemClick(null, 0, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void menuItemsOpenTheStoreSettingsAndQuit() throws Exception {
		startMain();
		int[] items = { R.id.rate, R.id.more, R.id.gopro, R.id.freeapp, R.id.setting };
		String[] expected = { "market://details?id=us.renmeto.appbackup", "market://search?q=sampledev",
				"market://details?id=us.renmeto.appbackuppro", "market://details?id=us.renmeto.appbackup",
				SettingsActivity.class.getName() };
		for (int i = 0; i < items.length; i++) {
			clickOption(items[i]);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(expected[i], intent.getData() != null ? intent.getDataString()
					: intent.getComponent().getClassName());
		}
		SecurityManager system = System.getSecurityManager();
		// Installs a security manager that turns System.exit into a SecurityException carrying the
		// exit status, so quitting can be observed without ending the JVM. checkPermission allows
		// everything else, including the restore of the old manager in the finally block.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission permission) {
			}
		});
		try {
			clickOption(R.id.quit);
		} catch (SecurityException exit) {
			assertEquals("exit 0", exit.getMessage());
		} finally {
			System.setSecurityManager(system);
		}
		// Even with the exit intercepted, the activity has to be finishing.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aPromoCodeIsRefusedAndProStaysLocked() throws Exception {
		startMain();
		// Both a made-up code and an empty one must get the failure dialog and leave proversion
		// false.
		for (String code : new String[] { "FREE-PRO", "" }) {
			clickOption(R.id.unlock_pro);
			MaterialDialog dialog = latestDialog();
			((EditText) dialog.getCustomView().findViewById(R.id.playlist_name)).setText(code);
			dialog.getActionButton(DialogAction.POSITIVE).performClick();
			assertEquals("Unable to unlock Pro features", latestDialog().getTitleView().getText().toString());
			assertFalse(AppPreferences.getBooleanPreference("proversion", false));
		}
	}

	@Test
	public void theRatePromptComesAfterEnoughLaunchesAndNeverAfterNoThanks() throws Exception {
		// With Pro there is no ad, so each back press may prompt.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("proversion", true).commit();
		startMain();
		// Each round stands for one launch: back is pressed, and a fresh MainActivity is built for
		// the next round.
		for (int launch = 1; launch <= 6; launch++) {
			Dialog before = ShadowDialog.getLatestDialog();
			activity.onBackPressed();
			// Only the third launch prompts. Choosing the negative button there must also stop the
			// prompt on launches four to six.
			if (launch == 3) {
				assertEquals("Rate this app", latestDialog().getTitleView().getText().toString());
				latestDialog().getActionButton(DialogAction.NEGATIVE).performClick();
			} else {
				// Finding the same latest dialog as before the press means that no dialog was
				// shown.
				assertSame(before, ShadowDialog.getLatestDialog());
			}
			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		}
	}

	@Test
	public void theStatusBarTintFollowsTheThemeAndTheSetting() throws Exception {
		startMain();
		// The tint starts in the theme colour. Switching tinted_status_bar off hides it at once,
		// without a rebuild of the screen.
		assertEquals(MainActivity.themeColor, ((ColorDrawable) statusBarTint().getBackground()).getColor());
		AppPreferences.setBooleanPreference("tinted_status_bar", false);
		assertEquals(View.GONE, statusBarTint().getVisibility());

		AppPreferences.setBooleanPreference("tinted_status_bar", true);
		AppPreferences.setBooleanPreference("solid_action_bar", false);
		// With solid_action_bar off, a rebuilt screen shows the tint again, but in the dark
		// material background colour.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, statusBarTint().getVisibility());
		assertEquals(activity.getResources().getColor(R.color.background_material_dark),
				((ColorDrawable) statusBarTint().getBackground()).getColor());
	}

	/** The view that SystemBarTintManager adds to the window behind the status bar. */
	private View statusBarTint() {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View tint = decor.getChildAt(decor.getChildCount() - 1);
		// The tint is a plain View, so the exact-class check guards against taking some other last
		// child of the decor.
		assertSame(View.class, tint.getClass());
		return tint;
	}

	/** Draws frames, as the screen does, until the drawer has settled open or shut. */
	private void drawerSettles(boolean open) throws Exception {
		// Drawing into an offscreen bitmap advances the drawer's motion by one frame per round of
		// idleUntil.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		Device.idleUntil(() -> {
			activity.getWindow().getDecorView().draw(canvas);
			return drawer().isDrawerOpen(GravityCompat.START) == open;
		});
	}

	private DrawerLayout drawer() {
		return (DrawerLayout) activity.findViewById(R.id.drawer_layout);
	}

	private ListView drawerList() {
		return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
	}
}
