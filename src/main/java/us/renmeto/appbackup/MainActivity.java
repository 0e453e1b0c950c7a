/*
 * Main screen: it applies the stored light or dark theme and accent colour before inflating a
 * two-tab pager with a navigation drawer, then keeps the bars and tabs in step with later
 * preference changes and "theme_color_changed" broadcasts. Theme refreshes and finished loads
 * announce themselves with a "REFRESH" broadcast. Batch lifecycle calls, automatic offers and
 * typed promo codes can set the shared "proversion" flag, which is checked wherever ads are loaded
 * or shown. Non-pro users get an interstitial loaded at start that is offered on the first back
 * press, and closing that ad finishes the activity.
 */
package us.renmeto.appbackup;

import android.annotation.SuppressLint;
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
import android.support.design.widget.TabLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.batch.android.Batch;
import com.batch.android.BatchCodeListener;
import com.batch.android.BatchUnlockListener;
import com.batch.android.CodeErrorInfo;
import com.batch.android.FailReason;
import com.batch.android.Offer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ironsource.mobilcore.AdUnitEventListener;
import com.ironsource.mobilcore.MobileCore;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.reflect.Field;

import us.lanlelin.NavigationDrawerFragment;
import us.lanlelin.PurchaseDialog;
import us.lanlelin.AdsSetup;
import us.lanlelin.RateDialog;
import us.lanlelin.AppRater;
import us.lanlelin.tabs.TabLayoutPagerAdapter;
import us.lanlelin.backup.AppListFragment;
import us.lanlelin.backup.BackupFragment;
import us.lanlelin.loader.AppListLoader;
import us.lanlelin.prefs.AppPreferences;
import us.lanlelin.prefs.DeviceHelper;

public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        LoaderManager.LoaderCallbacks, BatchUnlockListener, NavigationDrawerFragment.NavigationDrawerCallbacks {

    public static int defaultTheme = 0;
    /**
     * Read once when the class loads; onKeyUp compares it to Honeycomb to decide whether the
     * hardware menu key must open the options menu by hand.
     */
    public static final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Drawer items 1 to 3 append these three package names to a store details link.
     */
    public static String app2sdPackage = "us.renmeto.materialapp2sd";
    public static String taskillerPackage = "us.renmeto.materialtaskiller";
    public static String sharePackage = "us.renmeto.appshare";
    /**
     * 0 selects the light style and 1 the dark style in onCreate; isDarkTheme treats only 1 as
     * dark. Static, so other classes see the value of the last activity created.
     */
    public static int baseTheme = 1;
    /**
     * Static accent colour, written by refreshThemeColor and by ThemeReceiver, and passed to
     * applySystemBarColor from onCreate.
     */
    public static int themeColor = 0;
    DrawerLayout drawerLayout;
    /**
     * Filled in onCreate; the rate, gopro and freeapp menu items build store links from it.
     */
    private String packageName;

    private NavigationDrawerFragment navigationDrawer;
    private SystemBarTintManager tintManager;

    /**
     * Stays null for pro users, so onBackPressed checks for null before asking whether an ad has
     * loaded.
     */
    private InterstitialAd interstitialAd;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    private ThemeReceiver themeReceiver = new ThemeReceiver();

    /**
     * The loaded data is not passed on; REFRESH listeners get only an empty "pkgname" extra, the
     * same broadcast that refreshAll sends.
     */
    @Override public void onLoadFinished(Loader loader, Object data) {
        final Intent intent = new Intent("REFRESH");
        intent.putExtra("pkgname", "");
        sendBroadcast(intent);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Inner class so that it can reach the enclosing activity's refreshAll.
     */
    private final class ThemeReceiver extends BroadcastReceiver {

        private ThemeReceiver() {
        }

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // The action is checked again even though the filter registered in onCreate matches
            // only this action.
            if ("theme_color_changed".equals(intent.getAction())) {
                // Green is used when the intent has no "color" extra.
                MainActivity.themeColor = intent.getIntExtra("color", Color.GREEN);
                // refreshAll calls refreshThemeColor, which reloads themeColor from AppPreferences
                // and replaces the value just taken from the extra.
                MainActivity.this.refreshAll();
            }
        }

    }

    /**
     * Does nothing until onCreate has found the tab layout. With a solid action bar the tabs take
     * the accent colour; otherwise they get the black or white drawable to match the base theme.
     */
    private void updateTabBackground() {
        if (tabLayout != null) {
            if (AppPreferences.isSolidActionBar()) {
                tabLayout.setBackgroundColor(AppPreferences.getThemeColor(this));
            } else {
                if (isDarkTheme())
                    tabLayout.setBackgroundResource(R.drawable.black_background);
                else tabLayout.setBackgroundResource(R.drawable.white_background);
            }
        }
    }

    /**
     * Static so that other classes can read it without an activity; any value other than 1,
     * including 0, counts as light.
     */
    public static boolean isDarkTheme() {
        return (baseTheme == 1);
    }

    /**
     * One id serves both calls, so restartLoader replaces the loader that startLoader created.
     */
    private int loaderId = 1;

    /**
     * initLoader reuses an existing loader with this id and its last result. restartLoader
     * discards it and loads again.
     */
    public final void startLoader() {
        getSupportLoaderManager().initLoader(loaderId, null, this);
    }

    public final void restartLoader() {
        getSupportLoaderManager().restartLoader(loaderId, null, this);
    }

    /**
     * The changed key is compared case-insensitively. Tinting is toggled in place. Solid bar
     * and base theme changes rebuild the activity, because setTheme is applied only in onCreate.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each key is tested with its own if, but the keys are distinct, so at most one branch
        // runs for a change.
        if (key.equalsIgnoreCase("theme_color")) {

        }
        if (key.equalsIgnoreCase("tinted_status_bar")) {
            if (DeviceHelper.isKitKatOrAbove()) {
                // Created lazily and shared with applySystemBarColor, so whichever of the two runs
                // first creates it.
                if (tintManager == null) {
                    tintManager = new SystemBarTintManager(this);
                }
                if (AppPreferences.isTintedStatusBar()) {
                    tintManager.setStatusBarTintEnabled(true);
                } else tintManager.setStatusBarTintEnabled(false);
            }
        }
        // Below Honeycomb recreate is not called here; instead the activity finishes and starts
        // again with its own launch intent, which gives the same rebuild.
        if (key.equalsIgnoreCase("solid_action_bar")) {
            if (DeviceHelper.isHoneycombOrAbove()) {
                recreate();
            } else {
                Intent i = getIntent();
                finish();
                startActivity(i);
            }
        }
        if (key.equalsIgnoreCase("base_theme")) {
            // Stored before the rebuild so that isDarkTheme already reports the new value;
            // onCreate reads it again anyway.
            baseTheme = AppPreferences.getBaseThemeValue();
            if (DeviceHelper.isHoneycombOrAbove()) {
                recreate();
            } else {
                Intent i = getIntent();
                finish();
                startActivity(i);
            }
        }
    }

    /**
     * Order matters: the colour is refreshed first so the bars and tabs use it, and the broadcast
     * goes out last so listeners redraw after the bars have changed.
     */
    public final void refreshAll() {
        applySystemBarColor(refreshThemeColor());
        updateTabBackground();
        final Intent intent = new Intent("REFRESH");
        intent.putExtra("pkgname", "");
        sendBroadcast(intent);
    }

    /**
     * Reads the preferred color, stores it in themeColor and in the dialog theme's three button colours, then
     * returns it.
     */
    private int refreshThemeColor() {
        themeColor = AppPreferences.getThemeColor(this);
        // ThemeSingleton is the dialog library's global theme, so every dialog built after this
        // call uses the accent colour for its positive, neutral and negative buttons.
        ThemeSingleton.get().positiveColor = ColorStateList.valueOf(themeColor);
        ThemeSingleton.get().neutralColor = ColorStateList.valueOf(themeColor);
        ThemeSingleton.get().negativeColor = ColorStateList.valueOf(themeColor);
        return themeColor;
    }

    /**
     * newColor is used only when the action bar is solid; otherwise the bars take the material
     * dark or light background, or the black or white drawable. Status bar tinting applies only
     * from KitKat on.
     */
    private void applySystemBarColor(int newColor) {
        if (DeviceHelper.isKitKatOrAbove()) {
            if (tintManager == null) {
                tintManager = new SystemBarTintManager(this);
            }
            if (AppPreferences.isTintedStatusBar()) {
                tintManager.setStatusBarTintEnabled(true);
            } else tintManager.setStatusBarTintEnabled(false);
            if (!AppPreferences.isSolidActionBar()) {
                if (isDarkTheme())
                    tintManager.setStatusBarTintResource(R.color.background_material_dark);
                else tintManager.setStatusBarTintResource(R.color.background_material_light);
            } else tintManager.setStatusBarTintColor(newColor);
        }

        final ActionBar actionBar = getSupportActionBar();
        // The action bar gets the same solid-or-themed choice as the status bar tint above, so the
        // two match.
        if (AppPreferences.isSolidActionBar()) {
            actionBar.setBackgroundDrawable(new ColorDrawable(newColor));
        } else {
            if (isDarkTheme()) {
                actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_background));
            } else {
                actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_background));
            }
        }
    }

    /**
     * Batch calls this through the unlock listener registered in onStart. It grants pro by the
     * same "proversion" preference that the promo code path sets.
     */
    @Override
    public void onRedeemAutomaticOffer(Offer offer) {
        AppPreferences.setBooleanPreference("proversion", true);

        // Retrieve the content of the offer through the "reward_message" remote parameter
        String reward_message = (String) offer.getOfferAdditionalParameters().get("reward_message");

        // Ex: display a dialog to show the message
        new MaterialDialog.Builder(this)
                .title("Congratulations!")
                .content(reward_message)
                .positiveText("Hurray!")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                    }
                }).build().show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The unlock listener is set again each time the activity starts, so Batch calls back into
        // the instance that is currently visible.
        Batch.Unlock.setUnlockListener(MainActivity.this);
        Batch.onStart(this);
    }

    @Override
    protected void onStop() {
        // onStart, onStop, onDestroy and onNewIntent are each forwarded to Batch so it follows
        // this activity's lifecycle.
        Batch.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Batch.onDestroy(this);
        // Pairs with registerReceiver at the end of onCreate.
        unregisterReceiver(themeReceiver);
        // Pairs with the registration in onCreate, so preference changes stop reaching a destroyed
        // activity.
        AppPreferences.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Batch.onNewIntent(this, intent);
        super.onNewIntent(intent);
    }

    /**
     * The fragments add to this menu and look up action_search in it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home1, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Starts as true for the items handled here; only the default case hands the item to the
        // superclass and returns its answer.
        boolean result = true;
        Intent iternetIntent;
        switch (item.getItemId()) {

            case R.id.unlock_pro:
                // Pro users get only a toast; everyone else gets a promo code dialog themed dark
                // or light to match baseTheme.
                if (AppPreferences.getBooleanPreference("proversion", false)) {
                    Toast.makeText(this, "You already have all Pro features unlocked", Toast.LENGTH_SHORT).show();
                } else {
                    Theme theme;
                    if (MainActivity.isDarkTheme()) {
                        theme = Theme.DARK;
                    } else {
                        theme = Theme.LIGHT;
                    }
                    LayoutInflater inflater = (LayoutInflater) this
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflates the dialog_new_playlist layout and uses its playlist_name field,
                    // with a new hint, as the promo code input.
                    View layout = inflater.inflate(R.layout.dialog_new_playlist, null);
                    final EditText text = (EditText) layout.findViewById(R.id.playlist_name);
                    text.setHint("Enter Promo Code");
                    new MaterialDialog.Builder(this)
                            .title(R.string.unlock_pro)
                            .customView(layout, false)
                            .positiveText(R.string.unlock)
                            .negativeText(R.string.cancel)
                            .theme(theme)
                            .callback(new MaterialDialog.ButtonCallback() {

                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    // The typed text is sent to Batch as it is. The callbacks
                                    // build their dialogs with MainActivity.this because this
                                    // inside them is the anonymous listener.
                                    Batch.Unlock.redeemCode(text.getText().toString(), new BatchCodeListener() {

                                        @Override
                                        public void onRedeemCodeSuccess(String code, Offer redeemedOffer) {
                                            // Same flag as the automatic offer path; later checks
                                            // of "proversion" then skip ads and the pro prompts.
                                            AppPreferences.setBooleanPreference("proversion", true);
                                            new MaterialDialog.Builder(MainActivity.this)
                                                    .title("Congratulations!")
                                                    .content("You have unlocked Pro features")
                                                    .positiveText("Hurray!")
                                                    .callback(new MaterialDialog.ButtonCallback() {
                                                        @Override
                                                        public void onNegative(MaterialDialog dialog) {
                                                        }
                                                    }).build().show();
                                        }

                                        @Override
                                        public void onRedeemCodeFailed(String code, FailReason reason, CodeErrorInfo cei) {
                                            new MaterialDialog.Builder(MainActivity.this)
                                                    .title("Unable to unlock Pro features")
                                                    .content(reason.toString())
                                                    .positiveText("OK!")
                                                    .callback(new MaterialDialog.ButtonCallback() {
                                                        @Override
                                                        public void onNegative(MaterialDialog dialog) {
                                                        }
                                                    }).build().show();
                                        }

                                    });

                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                }

                            }).show();
                }

                break;

            case R.id.rate:
                iternetIntent = new Intent(Intent.ACTION_VIEW);
                // Opens the store page of this app's own package, as freeapp does.
                iternetIntent.setData(Uri.parse("market://details?id=" + packageName));
                startActivity(iternetIntent);
                break;

            case R.id.more:

                iternetIntent = new Intent(Intent.ACTION_VIEW);
                iternetIntent.setData(Uri.parse("market://search?q=sampledev"));
                startActivity(iternetIntent);
                break;

            case R.id.gopro:
                // Opens the listing of this package name with "pro" appended, e.g.
                // us.renmeto.appbackup becomes us.renmeto.appbackuppro.
                if (!AppPreferences.getBooleanPreference("proversion", false)) {
                    iternetIntent = new Intent(Intent.ACTION_VIEW);
                    iternetIntent.setData(Uri.parse("market://details?id=" + packageName + "pro"));
                    startActivity(iternetIntent);
                } else {
                    Toast.makeText(this, "You already have all Pro features unlocked", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.freeapp:
                iternetIntent = new Intent(Intent.ACTION_VIEW);
                iternetIntent.setData(Uri.parse("market://details?id=" + packageName));
                startActivity(iternetIntent);
                break;

            case R.id.setting:

                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
                break;

            case R.id.quit:
                finish();
                // finish closes this activity, and System.exit then ends the whole process.
                System.exit(0);
                break;

            default:
                // Unhandled items, including the home button that onCreate enables, go to the
                // superclass.
                result = super.onOptionsItemSelected(item);
                break;

        }
        return result;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must run first, because every AppPreferences read below depends on it.
        AppPreferences.initPreferences(this);
        baseTheme = AppPreferences.getBaseThemeValue();
        // A baseTheme other than 0 or 1 calls no setTheme, leaving the theme given in the
        // manifest.
        switch (baseTheme) {

            case 0:
                setTheme(R.style.AppTheme_Orange_Light);
                break;

            case 1:
                setTheme(R.style.AppTheme_Orange);
                break;
        }
        // Runs before any dialog is built, so even early dialogs get the accent button colours.
        refreshThemeColor();

        // setTheme above must come before super.onCreate and setContentView, because Android
        // applies a theme only to views created after it is set.
        super.onCreate(savedInstanceState);
        packageName = this.getPackageName();
        AppPreferences.getPreferences().registerOnSharedPreferenceChangeListener(this);
        actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.appactivity_layout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // Checks for 0 exactly, so any other baseTheme gets the dark background, just as
        // isDarkTheme would judge it.
        if (baseTheme == 0) {
            viewPager.setBackgroundResource(R.color.background_material_light);
        } else {
            viewPager.setBackgroundResource(R.color.background_material_dark);
        }
        updateTabBackground();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawer.setUp((DrawerLayout) findViewById(R.id.drawer_layout));
        // Runs after setContentView so the bars are tinted with the colour refreshThemeColor
        // stored before super.onCreate.
        applySystemBarColor(themeColor);

        // The adapter binds the pager and the tabs together; the app list fragment becomes tab 0
        // and the backup fragment tab 1.
        TabLayoutPagerAdapter tabLayoutPagerAdapter = new TabLayoutPagerAdapter(this, viewPager,
                tabLayout);
        // Set the fragments that attach to each tab and displays inside the content area

        tabLayoutPagerAdapter.addTab(AppListFragment.class, 0, getResources().getString(R.string.Backup));
        tabLayoutPagerAdapter.addTab(BackupFragment.class, 1, getResources().getString(R.string.restore));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Force the overflow menu even on devices with a hardware menu key
            try {
                // Clearing the framework's private sHasPermanentMenuKey flag makes the action bar
                // show an overflow button. If the field is missing or not accessible, the
                // exception is swallowed and the default behaviour stays.
                ViewConfiguration config = ViewConfiguration.get(this);
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if (menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception ex) {
            }
        }
        // The ad is requested at start so that it can already be loaded when the user first
        // presses back.
        if (!AppPreferences.getBooleanPreference("proversion", false)) {
            interstitialAd = new InterstitialAd(MainActivity.this);
            interstitialAd.setAdUnitId(adUnitId);
            final AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }

                @Override
                public void onAdClosed() {
                    // Closing the ad finishes the activity, which completes the back press that
                    // showed the ad.
                    MainActivity.this.finish();
                }
            });
        }
        AdsSetup.setup(MainActivity.this);
        PurchaseDialog.showPurchaseDialog(MainActivity.this);
        if (!AppPreferences.getBooleanPreference("proversion", false)) {

            // The ad SDK is initialised only for non-pro users.
            MobileCore.init(this, "YOUR_MOBILECORE_DEV_HASH", MobileCore.LOG_TYPE.PRODUCTION,
                    MobileCore.AD_UNITS.INTERSTITIAL);
            if (!AppPreferences.getBooleanPreference("proversion", false)) {
                // The interstitial listener is registered only when AppRater says the rate prompt
                // is due.
                if (AppRater.shouldShowRatePrompt(MainActivity.this)) {
                    MobileCore.setAdUnitEventListener(new AdUnitEventListener() {
                        @Override
                        public void onAdUnitEvent(MobileCore.AD_UNITS adType, AdUnitEventListener.EVENT_TYPE eventType) {
                            switch (adType) {

                                case INTERSTITIAL:
                                    // handle interstitial events
                                    if (AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY == eventType) {
                                        //interstitial ready - show it
                                        MobileCore.showInterstitial(MainActivity.this, MobileCore.AD_UNIT_SHOW_TRIGGER.APP_START, null);

                                    }
                                    break;

                                case STICKEEZ:
                                    if (AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY == eventType) {

                                    }
                                    break;

                                default:
                                    break;
                            }
                        }
                    });
                }
            }
        }

        IntentFilter intentFilter = new IntentFilter("theme_color_changed");

        // Registered last, after the views refreshAll touches have been found.
        this.registerReceiver(themeReceiver, intentFilter);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The id and args are ignored, so startLoader and restartLoader both get an AppListLoader
        // bound to this activity.
        return new AppListLoader(MainActivity.this);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Intent internetIntent;
        // Drawer positions: 0 does nothing; 1 to 3 open store pages for the three companion
        // packages; 4 opens settings; 5 opens a store search; 6 opens a mail chooser.
        switch (position) {
            case 0:
                break;
            case 1:
                internetIntent = new Intent(Intent.ACTION_VIEW);
                internetIntent.setData(Uri.parse("market://details?id=" + MainActivity.app2sdPackage));
                startActivity(internetIntent);
                break;
            case 2:
                internetIntent = new Intent(Intent.ACTION_VIEW);
                internetIntent.setData(Uri.parse("market://details?id=" + MainActivity.taskillerPackage));
                startActivity(internetIntent);
                break;
            case 3:
                internetIntent = new Intent(Intent.ACTION_VIEW);
                internetIntent.setData(Uri.parse("market://details?id=" + MainActivity.sharePackage));
                startActivity(internetIntent);

                break;
            case 4:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case 5:
                internetIntent = new Intent(Intent.ACTION_VIEW);
                internetIntent.setData(Uri.parse("market://search?q=sampledev"));
                startActivity(internetIntent);

                break;
            case 6:
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{"support@example.com"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for");
                emailIntent.setType("text/html");
                // The chooser is started with FLAG_ACTIVITY_NEW_TASK, so the mail app runs in its
                // own task.
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(emailIntent, "Send mail"));

                break;
            default:
                break;
        }
    }

    /**
     * Set in onCreate right after super.onCreate.
     */
    private ActionBar actionBar;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        boolean result = true;
        // Only before Honeycomb does a menu key release open the options menu directly and return
        // true; any other key, or any newer device, goes to the superclass.
        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB && event.getAction() == KeyEvent.ACTION_UP
                && keyCode == KeyEvent.KEYCODE_MENU) {
            openOptionsMenu();
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    /**
     * True only until the first back press: the first non-pro back press clears it whether or not
     * an ad is shown, so later presses go straight to the rate dialog path.
     */
    private boolean showAdOnBack = true;
    private String adUnitId = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";

    @Override
    public void onBackPressed() {
        // Example for a non-pro user: the first press clears the flag and shows the ad if it has
        // loaded, and closing the ad finishes the activity; if no ad is ready, back proceeds as
        // normal. A second press, or any press by a pro user, goes back only when showRateDialog
        // returns false.
        if (!showAdOnBack || AppPreferences.getBooleanPreference("proversion", false)) {
            if (!RateDialog.showRateDialog(MainActivity.this)) {
                super.onBackPressed();
            }
        } else {
            showAdOnBack = false;
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else
                super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Before Eclair the platform does not call onBackPressed, so a first, non-repeated back
        // key press calls it directly here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                onBackPressed();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
