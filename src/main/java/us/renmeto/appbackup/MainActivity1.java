/*
 * Hosts the main screen of the backup app: a themed action bar, a two-tab pager (app list, then
 * backups) with a sliding tab strip, and a navigation drawer. onCreate reads the base theme and
 * color from AppPreferences before super.onCreate, builds the views, starts the app-list loader
 * and schedules a delayed ad check. Theme state lives in the static fields themeBase and
 * themeColor, which isDarkTheme, applyBarColors and updateTabBackground read. Preference changes
 * and the theme_color_changed broadcast either reapply colors or rebuild the activity. Loader
 * completion and theme changes both send a REFRESH broadcast with an empty package name.
 */
package us.renmeto.appbackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.astuetz.PagerSlidingTabStrip;
import com.batch.android.Batch;
import com.batch.android.BatchUnlockListener;
import com.batch.android.Offer;
import com.ironsource.mobilcore.AdUnitEventListener;
import com.ironsource.mobilcore.MobileCore;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.reflect.Field;
import java.util.List;

import us.lanlelin.AdsSetup;
import us.lanlelin.AppRater;
import us.lanlelin.NavigationDrawerFragment;
import us.lanlelin.PurchaseDialog;
import us.lanlelin.backup.AppListFragment;
import us.lanlelin.backup.BackupFragment;
import us.lanlelin.loader.AppListLoader;
import us.lanlelin.prefs.AppPreferences;
import us.lanlelin.prefs.DeviceHelper;
import us.lanlelin.tabs.TabPagerAdapter;

public class MainActivity1 extends AppCompatActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		LoaderManager.LoaderCallbacks<List<AppEntry>>, BatchUnlockListener,
		NavigationDrawerFragment.NavigationDrawerCallbacks {
	/**
	 * Registered at the end of onCreate for theme_color_changed and unregistered in onDestroy, so
	 * the two calls stay paired.
	 */
	private ThemeChangeReceiver themeReceiver = new ThemeChangeReceiver();
	public static int counter = 0;
	/**
	 * Read once when the class loads; onCreate and onKeyUp compare it against HONEYCOMB.
	 */
	public static final int sdkVersion = Build.VERSION.SDK_INT;
	/**
	 * Package opened on the store by drawer item 1; it is separate from packageName, which holds
	 * this app's own package.
	 */
	public static String appPackage = "us.renmeto.materialapp2sd";
	private ViewPager viewPager;
	private PagerSlidingTabStrip tabStrip;
	private ActionBar actionBar;
	/**
	 * Id passed to initLoader in onCreate; onCreateLoader ignores the id and builds an
	 * AppListLoader for any id.
	 */
	private int loaderId = 1;
	private SystemBarTintManager tintManager;
	DrawerLayout drawerLayout;
	private NavigationDrawerFragment navigationDrawer;
	private Handler handler;

	@Override
	public Loader<List<AppEntry>> onCreateLoader(int id, Bundle args) {
		return new AppListLoader(this);
	}

	/**
	 * Static so that isDarkTheme can be static: 1 means dark and 0 light, as the switch in
	 * onCreate maps them. Set in onCreate and again when base_theme changes.
	 */
	public static int themeBase = 1;
	private String packageName;

	@Override
	public void onLoadFinished(Loader<List<AppEntry>> loader, List<AppEntry> data) {
		// The loaded list is not used here; instead the same REFRESH broadcast that
		// notifyThemeChanged sends goes out, with an empty pkgname.
		Intent refresh = new Intent("REFRESH");
		refresh.putExtra("pkgname", "");
		sendBroadcast(refresh);
	}

	@Override
	public void onLoaderReset(Loader<List<AppEntry>> loader) {
	}

	/**
	 * Receives theme color change broadcasts and reapplies the new color.
	 */
	private final class ThemeChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only this action is handled, and the color extra defaults to green when missing. The
			// value is written to MainActivity.themeColor, while notifyThemeChanged rereads the
			// color from AppPreferences.
			if ("theme_color_changed".equals(intent.getAction())) {
				MainActivity.themeColor = intent.getIntExtra("color", Color.GREEN);
				notifyThemeChanged();
			}
		}
	}

	/**
	 * Applies the theme color or the themed background to the tab strip.
	 */
	private void updateTabBackground() {
		if (tabStrip != null) {
			// Solid mode uses the stored theme color; otherwise the strip gets the dark or light
			// background drawable that matches isDarkTheme.
			if (AppPreferences.isSolidActionBar()) {
				tabStrip.setBackgroundColor(AppPreferences
						.getThemeColor(MainActivity1.this));
			} else {
				if (isDarkTheme())
					tabStrip.setBackgroundResource(R.drawable.black_background);
				else
					tabStrip.setBackgroundResource(R.drawable.white_background);
			}
		}
	}

	public static boolean isDarkTheme() {
		return themeBase == 1;
	}

	public static int themeColor = 0;

	/**
	 * Caches the stored color in the static themeColor and copies it into the dialog library's
	 * shared positive, neutral and negative button colors, so dialogs built afterwards match. It
	 * returns the same value so notifyThemeChanged can hand it straight to applyBarColors.
	 */
	private int refreshThemeColor() {
		themeColor = AppPreferences.getThemeColor(this);
		ThemeSingleton.get().positiveColor = ColorStateList.valueOf(themeColor);
		ThemeSingleton.get().neutralColor = ColorStateList.valueOf(themeColor);
		ThemeSingleton.get().negativeColor = ColorStateList.valueOf(themeColor);
		return themeColor;
	}

	/**
	 * Tints the status bar on KitKat and later, creating the manager on first use, and sets the
	 * action bar background on every level. The tinted-status-bar preference switches the tint on
	 * or off; its color is the given color in solid mode, else the dark or light material
	 * background.
	 */
	private void applyBarColors(int color) {
		if (DeviceHelper.isKitKatOrAbove()) {
			if (tintManager == null)
				tintManager = new SystemBarTintManager(this);

			if (AppPreferences.isTintedStatusBar())
				tintManager.setStatusBarTintEnabled(true);
			else
				tintManager.setStatusBarTintEnabled(false);

			if (!AppPreferences.isSolidActionBar()) {
				if (isDarkTheme())
					tintManager
							.setStatusBarTintResource(R.color.background_material_dark);
				else
					tintManager
							.setStatusBarTintResource(R.color.background_material_light);
			} else
				tintManager.setStatusBarTintColor(color);
		}

		ActionBar ab = getSupportActionBar();
		if (AppPreferences.isSolidActionBar())
			ab.setBackgroundDrawable(new ColorDrawable(color));
		else {
			if (isDarkTheme())
				ab.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.black_background));
			else
				ab.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.white_background));
		}
	}

	@Override
	public void onRedeemAutomaticOffer(Offer offer) {
		// Pro status is stored first, so the gopro menu item and the delayed ad check see it; the
		// dialog then shows the offer's reward_message parameter.
		AppPreferences.setBooleanPreference("proversion",true);
		new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
		.title("Congratulations!")
		.content((String) offer.getOfferAdditionalParameters().get(
				"reward_message")).positiveText("Hurray!").callback(new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {

					@Override
					public void onNegative(com.afollestad.materialdialogs.MaterialDialog dialog) {
					}
						}).build().show();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each start registers this activity as the unlock listener before starting the Batch
		// session; onStop and onDestroy make the matching calls.
		Batch.Unlock.setUnlockListener(this);
		Batch.onStart(this);

	}

	@Override
	protected void onStop() {
		Batch.onStop(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Batch.onDestroy(this);
		// Undoes what onCreate registered: the theme receiver, the preference listener and any
		// pending delayed ad check, so none of them run after the activity is gone.
		unregisterReceiver(themeReceiver);
		AppPreferences.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		Batch.onNewIntent(this, intent);
		super.onNewIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// freeapp and rate open the same store page, built from this app's own package.
		case R.id.freeapp:
			Intent market1 = new Intent(Intent.ACTION_VIEW)
					.setData(Uri
							.parse("market://details?id="
									+ packageName));
			startActivity(market1);
			return true;
		case R.id.setting:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;

		case R.id.more:
			Intent market2 = new Intent(Intent.ACTION_VIEW);
			market2.setData(Uri.parse("market://search?q=pub:SampleDeveloper"));
			startActivity(market2);
			return true;
		case R.id.gopro:
			// Only users without pro status are sent to the pro listing; the others get a toast.
			if (!AppPreferences.getBooleanPreference("proversion", false))
			{
			Intent market3 = new Intent(Intent.ACTION_VIEW);
			// "pro" is appended with no separator, e.g. "us.renmeto.appbackup" becomes
			// "us.renmeto.appbackuppro".
			market3.setData(Uri.parse("market://details?id="+packageName+"pro"));
			startActivity(market3);
			}
			else
				Toast.makeText(this, "You already have all Pro features unlocked", Toast.LENGTH_SHORT).show();
			return true;
		case R.id.rate:
			Intent market = new Intent(Intent.ACTION_VIEW);
			market.setData(Uri.parse("market://details?id="+packageName));
			startActivity(market);
			return true;
		case R.id.quit:
			// finish alone would leave the process running; System.exit then ends it.
			finish();
			System.exit(0);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Preferences are initialised first because the theme choice and color below read them.
		AppPreferences.initPreferences(this);

		// Assigns themeBase and picks the style in one step, before super.onCreate and
		// setContentView. A value other than 0 or 1 is still stored but sets no style here.
		switch (themeBase = AppPreferences.getBaseThemeValue()) {
		// Light theme
		case 0:
			setTheme(R.style.AppTheme_Orange_Light);
			break;

		// Dark theme
		case 1:
			setTheme(R.style.AppTheme_Orange);
			break;

		}
		// The color is read before any view is built, so the bar and tab setup below use it. The
		// same value is also written into the dialog theme's three button colours.
		refreshThemeColor();
		super.onCreate(savedInstanceState);
		// The store links in the options menu are built from this.
		packageName = getPackageName();

		AppPreferences.getPreferences().registerOnSharedPreferenceChangeListener(this);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.appactivity_layout);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.pager_tab_strip);

		// Make window background respect theme
		if (themeBase == 0)
			viewPager.setBackgroundResource(R.color.background_material_light);
		else
			viewPager.setBackgroundResource(R.color.background_material_dark);

		// Runs only after tabStrip is found; before that, the method's null check would make it do
		// nothing.
		updateTabBackground();
		
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);

		// Set up the drawer.
		navigationDrawer.setUp((DrawerLayout) findViewById(R.id.drawer_layout));

		// Uses the color cached by refreshThemeColor at the start of onCreate.
		applyBarColors(themeColor);

		TabPagerAdapter adapter = new TabPagerAdapter(this, viewPager,
				tabStrip);
		adapter.addTab(AppListFragment.class);
		adapter.addTab(BackupFragment.class);

		// Sets the platform's private sHasPermanentMenuKey flag to false by reflection. Any
		// failure, such as the field not existing, is swallowed and setup carries on.
		if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				ViewConfiguration config = ViewConfiguration.get(this);
				Field menuKeyField = ViewConfiguration.class
						.getDeclaredField("sHasPermanentMenuKey");
				if (menuKeyField != null) {
					menuKeyField.setAccessible(true);
					menuKeyField.setBoolean(config, false);
				}
			} catch (Exception ex) {
				// Do nothing
			}
		}

		AdsSetup.setup(this);
		PurchaseDialog.showPurchaseDialog(this);
		// Results arrive in onLoadFinished.
		getSupportLoaderManager().initLoader(loaderId, null, this);
		MobileCore.init(this, "YOUR_MOBILECORE_DEV_HASH",
				MobileCore.LOG_TYPE.PRODUCTION, MobileCore.AD_UNITS.INTERSTITIAL, MobileCore.AD_UNITS.STICKEEZ);
		// Kept in a field so onDestroy can remove the pending callback.
		handler = new Handler();//showinterstitial on start; onDestroy drops it
		// After 4000 ms, and only for users without pro status for whom AppRater says a prompt is
		// due, an ad listener is registered. When the interstitial reports ready it is shown with
		// the app-start trigger; a ready STICKEEZ event does nothing.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				 if (!AppPreferences.getBooleanPreference("proversion", false))
					 if (!AppPreferences.getBooleanPreference("proversion", false) && AppRater.shouldShowRatePrompt(MainActivity1.this))
					    {
						 MobileCore.setAdUnitEventListener(new AdUnitEventListener()
						    {

						        @Override
						        public void onAdUnitEvent(MobileCore.AD_UNITS adUnit, EVENT_TYPE eventType) {

						             switch (adUnit)
						             {

						             case STICKEEZ:
						                 if (EVENT_TYPE.AD_UNIT_READY == eventType)
						                     {
						                     }
						                 break;

						             case INTERSTITIAL:
						                 if (EVENT_TYPE.AD_UNIT_READY == eventType)
						                     {
						                         MobileCore.showInterstitial(
						                             MainActivity1.this, //context
						                             MobileCore.AD_UNIT_SHOW_TRIGGER.APP_START, //ad unit show trigger
						                             null);    //event listener
						                     }
						                 break;

						             }

						        }

						    });

						
					    }
				
			}
		}, 4000);
		

		// Registered last; onDestroy unregisters it.
		IntentFilter ifilter = new IntentFilter("theme_color_changed");
		registerReceiver(themeReceiver, ifilter);
	}

	@Override
    public void onBackPressed() {
		   super.onBackPressed();
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		if (key.equalsIgnoreCase("theme_color")) {
		}

		// Changing this preference only switches the tint on or off; its color stays as
		// applyBarColors last set it.
		if (key.equalsIgnoreCase("tinted_status_bar")) {
			if (DeviceHelper.isKitKatOrAbove()) {
				if (tintManager == null)
					tintManager = new SystemBarTintManager(this);

				if (AppPreferences.isTintedStatusBar())
					tintManager.setStatusBarTintEnabled(true);
				else
					tintManager.setStatusBarTintEnabled(false);
			}
		}

		// Bar styling is applied only during onCreate, so the activity is rebuilt: recreate on
		// Honeycomb and later, else finish and restart with the same intent.
		if (key.equalsIgnoreCase("solid_action_bar")) {
			if (DeviceHelper.isHoneycombOrAbove()) {
				recreate();
			} else {
				Intent intent = getIntent();
				finish();
				startActivity(intent);
			}
		}

		if (key.equalsIgnoreCase("base_theme")) {
			// themeBase is updated before the rebuild, and onCreate reads it again anyway.
			themeBase = AppPreferences.getBaseThemeValue();

			if (DeviceHelper.isHoneycombOrAbove()) {
				recreate();
			} else {
				Intent intent = getIntent();
				finish();
				startActivity(intent);
			}
		}
	}

	/**
	 * Notifies this activity that the current theme changed, allowing it to
	 * apply the new colors appropriately.
	 * */
	public final void notifyThemeChanged() {
		// refreshThemeColor runs first so that themeColor and the dialog colors hold the new value
		// before the bars and tab strip are repainted.
		applyBarColors(refreshThemeColor());
		updateTabBackground();
		Intent refresh = new Intent("REFRESH");
		refresh.putExtra("pkgname", "");
		sendBroadcast(refresh);
		}

	@Override
	public void onResume() {
		super.onResume();

	}

	
	/**
	 * Before API 11, opens the options menu when the menu key is released.
	 * */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Only below Honeycomb; on later levels the key falls through to the default handling.
		if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
			if (event.getAction() == KeyEvent.ACTION_UP
					&& keyCode == KeyEvent.KEYCODE_MENU) {
				openOptionsMenu();
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Below Eclair, the first press of Back (repeat count 0) calls onBackPressed; the event is
		// still passed on to super.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// Positions 1 to 5 are handled and any other position, such as 0, does nothing. Positions
		// 3 and 4 open the same publisher search.
		switch (position) {
		case 1:
			Intent install = new Intent(Intent.ACTION_VIEW)
			.setData(Uri.parse("market://details?id=" + appPackage));
				startActivity(install);
			break;
		case 2:
			startActivity(new Intent(this, SettingsActivity.class));
			break;

		case 3:
			Intent market2 = new Intent(Intent.ACTION_VIEW);
			market2.setData(Uri.parse("market://search?q=pub:SampleDeveloper"));
			startActivity(market2);
			break;
		case 4:
			Intent about = new Intent(Intent.ACTION_VIEW);
			about.setData(Uri.parse("market://search?q=pub:SampleDeveloper"));
			startActivity(about);

			break;
		case 5:
			// Item 5 opens a mail chooser with a fixed recipient and subject; NEW_TASK is set on
			// the send intent.
			String email="feedback@developer.example";
			Intent send = new Intent(android.content.Intent.ACTION_SEND);
			String subject="Feedback for";
			send.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
			send.putExtra(Intent.EXTRA_SUBJECT, subject);
			send.setType("text/html");
			send.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(send, "Send mail"));
			break;
		}
	}
}
