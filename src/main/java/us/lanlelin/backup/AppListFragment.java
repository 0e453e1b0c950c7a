/*
 * Shows the installed apps in a selectable, sortable, searchable list, and copies the APKs of the
 * selected apps to a backup folder or to a document tree chosen by the user. A single receiver
 * updates the list. System package broadcasts add or remove rows, and the app's own "REFRESH" and
 * ".FILE_DELETE" broadcasts rebuild the adapter or uncheck a row. Selection is shared state read
 * by the action mode, the uninstall and share paths and BackupTask, which copies files on a worker
 * thread and reports progress to a dialog. RestoreTask moves old backups from primary external
 * storage into AppBackup.cachedFolder and reloads the list when every file moved.
 */
package us.lanlelin.backup;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import us.lanlelin.prefs.AppPreferences;
import us.lanlelin.prefs.BackupLoader;
import us.lanlelin.prefs.DeviceHelper;
import us.lanlelin.prefs.RetainedCache;
import us.lanlelin.progress.MovingDialogFragment;
import us.lanlelin.progress.SavingDialogFragment;
import us.renmeto.appbackup.AppBackup;
import us.renmeto.appbackup.AppEntry;
import us.renmeto.appbackup.AppListAdapter;
import us.renmeto.appbackup.BackupListener;
import us.renmeto.appbackup.MainActivity;
import us.renmeto.appbackup.R;

public class AppListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
		TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, BackupListener {

	/**
	 * Read once when the class loads. Values below FROYO switch the search to the inline EditText
	 * and the home1 menu.
	 */
	public static final int sdkVersion = Build.VERSION.SDK_INT;
	/**
	 * Null until the first PACKAGE_ADDED or REFRESH broadcast, and replaced with a new adapter on
	 * each of those, so every caller outside those branches checks it for null.
	 */
	AppListAdapter adapter;
	private SearchView searchView;
	/**
	 * Set at the start of initViews. onActivityCreated treats null here as a sign that initViews
	 * has not run yet.
	 */
	AppCompatActivity activity;
	View rootView;
	/**
	 * Holds the comparator last picked from the menu. applySavedSort ignores it and reads the
	 * stored "sortby1" code instead.
	 */
	Comparator<AppEntry> sortComparator;
	private AdView adView;
	private ListView appList;
	// save view scroll position
	int scrollPosition;
	TextView totalText;
	TextView availableText;
	TextView warningText;
	ProgressBar progressBar;
	EditText searchInput;
	private Button backupButton;
	/**
	 * Its tag holds an Integer state of 0, 1 or 2, which onClick reads to pick the next
	 * bulk-selection step.
	 */
	private ImageButton checkButton;
	private ImageButton deleteButton;
	/**
	 * One receiver serves two registrations, the system package filter and the filter for the
	 * app's own actions, and onReceive tells them apart by action.
	 */
	private BroadcastReceiver packageReceiver = new PackageEventReceiver();
	// Registering the receiver again would add a second delivery of each package event.
	private boolean packageFilterRegistered;
	/**
	 * Paused while the list flings so that icons load only once scrolling settles.
	 */
	private BackupLoader imageLoader;
	/**
	 * Created in BackupTask.onPreExecute. onProgressUpdate and onPostExecute update and dismiss
	 * it.
	 */
	private SavingDialogFragment backupDialog;
	/**
	 * Assigned and shown by MoveToStorageDialogCallback before it starts RestoreTask, because
	 * RestoreTask's progress updates write to it without a null check.
	 */
	MovingDialogFragment restoreDialog;
	private SwipeRefreshLayout swipeRefresh;
	LinearLayout headerLayout;
	/**
	 * Non-null while the selection action bar is open. onDestroyActionMode clears it.
	 */
	ActionMode actionMode;

	@Override
	public void onStart() {

		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout follows the app theme. Both layouts must hold the same view ids, because
		// initViews looks them up by id.
		if (MainActivity.isDarkTheme())
			rootView = inflater.inflate(R.layout.fragment_layout, container,
					false);
		else
			rootView = inflater.inflate(R.layout.fragment_layout_light,
					container, false);
		// initViews needs an attached activity. When none is attached yet, onActivityCreated runs
		// it later.
		if (getActivity() != null) {
			initViews();
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		if (adView != null)
			adView.destroy();
		// unregisterReceiver drops the receiver from every filter it was registered with, so this
		// one call covers both the package filter and the app-broadcast filter.
		activity.unregisterReceiver(packageReceiver);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A plain tap toggles the row, so tapping the same row twice leaves it unselected.
		AppEntry entry = (AppEntry) parent.getItemAtPosition(position);

		if (entry.isSelected()) {
			entry.setSelected(false);
		} else {
			entry.setSelected(true);
		}
		// The adapter is told to redraw before the selection count is read, so the check marks and
		// the action-mode title stay in step.
		adapter.notifyDataSetChanged();

		onSelectionChanged();
	}

	@Override
	public final void onSelectionChanged() {
		// The preference picks between two modes. In click mode a tap may open the action bar. In
		// the other mode a tap can only update or close a bar that a long press opened.
		if (AppPreferences.isActionModeClick()) {
			refreshActionMode();
		} else {
			int count = adapter.countChecked();
			// Zero selected rows closes the bar. The title is set afterwards only while a mode
			// remains.
			if (!(count > 0)) {
				if (actionMode != null)
					actionMode.finish();
			}
			if (actionMode != null)
				actionMode.setTitle(count + " selected");
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// A long press always selects and never clears. Returning true consumes the press, so the
		// list does not also send the tap to onItemClick and toggle the row back off.
		AppEntry entry = (AppEntry) parent.getItemAtPosition(position);
		entry.setSelected(true);
		adapter.notifyDataSetChanged();
		refreshActionMode();
		return true;
	}

	private void refreshActionMode() {
		// Opens the bar on the first selection and closes it when the count falls to 0. With 3
		// rows checked the title reads "3 selected".
		int count = adapter.countChecked();
		if (count > 0 && actionMode == null)
			actionMode = activity
					.startSupportActionMode(new SelectionActionModeCallback());
		else if (!(count > 0) && actionMode != null)
			actionMode.finish();
		if (actionMode != null)
			actionMode.setTitle(count + " selected");
	}

	public final void shareSelectedApps() {

		if (!(adapter == null || adapter.countChecked() == 0)) {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.setType("*/*");
			for (AppEntry entry : adapter.getItems()) {
				if (entry.isSelected())
					uris.add(Uri.fromFile(new File(entry.getApkPath())));
			}
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			startActivity(shareIntent);
		} else {
			Toast.makeText(activity, "Select App First", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Drives the contextual bar opened by refreshActionMode. Its delete and share items lead to
	 * the same paths as the delete button and the share helper.
	 */
	private final class SelectionActionModeCallback implements ActionMode.Callback {
		public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// String resource ids double as menu item ids, which is what the switch in
			// onActionItemClicked matches against.
			menu.add(0, R.string.delete, 0, R.string.delete).setIcon(
					R.drawable.delete);
			menu.add(0, R.string.share, 1, R.string.share).setIcon(
					R.drawable.abc_ic_menu_share_mtrl_alpha);
			return true;
		}

		/**
		 * Returns false because the menu never changes after onCreateActionMode builds it.
		 */
		public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		public final boolean onActionItemClicked(ActionMode mode,
				MenuItem item) {
			boolean handled;
			switch (item.getItemId()) {
			case R.string.share:
				shareSelectedApps();
				handled = true;
				break;
			case R.string.delete:
				confirmUninstall();
				handled = true;
				break;
			default:
				handled = false;
			}
			return handled;
		}

		/**
		 * Closing the bar unchecks every row. The identity check means a stale mode ending late
		 * cannot clear a newer actionMode.
		 */
		public final void onDestroyActionMode(ActionMode mode) {
			if (adapter != null)
				adapter.uncheckAll();
			if (actionMode != null)
				actionMode.setTitle("0 selected");
			if (mode == actionMode)
				actionMode = null;
		}
	}

	/**
	 * Asks before uninstalling. On "Yes", UninstallSelectedCallback starts one system uninstall
	 * screen per selected row.
	 */
	public final void confirmUninstall() {
		if (adapter == null || adapter.countChecked() == 0) {
			Toast.makeText(activity, "Select App First", Toast.LENGTH_LONG)
					.show();
		} else {
			MaterialDialog dialog = new MaterialDialog.Builder(activity).title("Uninstall Apps")
					.content("Are You sure u want to Uninstall selected Apps?")
					.positiveText("Yes").negativeText("No")
					.callback(new UninstallSelectedCallback(this)).build();
			dialog.setCancelable(true);
			dialog.show();
		}
	}

	@Override
	public void onResume() {
		if (adView != null) {
			adView.resume();
		}
		// Storage figures are refreshed on every resume, because installs, uninstalls or backups
		// made elsewhere change them. This relies on the views that initViews set up.
		updateStorageStats();
		super.onResume();
	}

	@Override
	public void onPause() {
		// Saved here so the PACKAGE_ADDED rebuild in the receiver can scroll back to the same row.
		scrollPosition = appList.getFirstVisiblePosition();
		if (adView != null) {
			adView.pause();
		}
		super.onPause();

	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Serves the pre-FROYO EditText search. Typing before the first list arrives is ignored,
		// because the adapter is still null.
		if (adapter != null)
			adapter.getFilter().filter(s.toString());
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reached when onCreateView ran without an activity, so initViews did not run there.
		if (activity == null)
			initViews();

	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		// The activity is stored first, because registerPackageReceiver and every later step call
		// through it.
		activity = (AppCompatActivity) getActivity();
		setHasOptionsMenu(true);
		registerPackageReceiver();
		// This second filter covers the app's own action strings. It has no data scheme, so it
		// matches intents sent without a data Uri.
		IntentFilter filter = new IntentFilter(".FILE_DELETE");
		filter.addAction("REFRESH");
		activity.registerReceiver(packageReceiver, filter);
		((MainActivity) activity).startLoader();
		RetainedCache.CacheConfig config = new RetainedCache.CacheConfig(activity, "appbackup");
		config.apply();
		float density = AppBackup.getScreenDensity(activity);
		// The icon size in pixels comes from the screen density, so icons keep the same physical
		// size across devices.
		int iconSize = AppBackup.toIconPixels(density);
		imageLoader = new BackupLoader(activity, iconSize
				);
		imageLoader.loadDefaultIcon();
		imageLoader.initCache(
				activity.getSupportFragmentManager(), config);
		adView = (AdView) rootView.findViewById(R.id.ad);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		progressBar.setMax(100);
		progressBar.setProgress(0);
		headerLayout = (LinearLayout) rootView
				.findViewById(R.id.linlaHeaderProgress);
		// Ads load only while the "proversion" preference is false. In both cases the AdView is
		// kept for the pause, resume and destroy calls.
		boolean isProApp = AppPreferences.getBooleanPreference("proversion",
				false);
		if (!isProApp) {

			AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
					.build();

			adView.loadAd(adRequest);
		}

		appList = (ListView) rootView.findViewById(R.id.appslist);

		totalText = (TextView) rootView.findViewById(R.id.tot1);
		availableText = (TextView) rootView.findViewById(R.id.avail1);
		warningText = (TextView) rootView.findViewById(R.id.warning);
		warningText.setOnClickListener(this);

		appList.setOnItemClickListener(this);
		// The divider drawable stays in place but is fully transparent, so rows keep their spacing
		// without a visible line.
		appList.getDivider().setAlpha(0);
		appList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public final void onScrollStateChanged(AbsListView view,
					int scrollState) {
				// pause icon loading while the list is flinging
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					imageLoader.setPaused(true);
				} else {
					imageLoader.setPaused(false);
				}
			}

			public final void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		backupButton = (Button) rootView.findViewById(R.id.bkp);
		int themeColor = AppPreferences.getThemeColor(activity);
		backupButton.setTextColor(themeColor);
		checkButton = (ImageButton) rootView.findViewById(R.id.check1);
		// The bulk-check cycle starts at state 0, so the first press goes to state 1.
		checkButton.setTag(0);
		deleteButton = (ImageButton) rootView.findViewById(R.id.delete);
		searchInput = (EditText) rootView.findViewById(R.id.inputsearch);
		searchInput.addTextChangedListener(this);
		searchInput.setVisibility(View.GONE);
		swipeRefresh = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(R.color.blue,
				R.color.green, R.color.deep_orange, R.color.red);
		// The refresh spinner and the header progress stay visible until the REFRESH branch of the
		// receiver hides them.
		swipeRefresh.setRefreshing(true);
		headerLayout.setVisibility(View.VISIBLE);
		backupButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		checkButton.setOnClickListener(this);

		appList.setFastScrollEnabled(true);
		appList.setOnItemLongClickListener(this);

	}

	@Override
	public final void onRefresh() {
		reloadApps();
	}

	@Override
	public final void onOptionButtonClick(final View v, final AppEntry entry,
			int position) {
		// Builds the per-row menu for launch, store page, uninstall, share and settings details.
		// The order arguments tie view and uninstall at 1.
		PopupMenu popup = new PopupMenu(activity, v);
		Menu menu = popup.getMenu();
		menu.add(0, R.string.launch, 0, R.string.launch);
		menu.add(0, R.string.view, 1, R.string.view);
		menu.add(0, R.string.uninstall, 1, R.string.uninstall);
		menu.add(0, R.string.share, 2, R.string.share);
		menu.add(0, R.string.details, 3, R.string.details);
		popup.show();
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			public final boolean onMenuItemClick(MenuItem item) {
				Intent intent = null;
				switch (item.getItemId()) {
				case R.string.launch:
					// getLaunchIntentForPackage returns null for apps without a launcher activity.
					// The fallback then uses the package name as an intent action, and if nothing
					// handles it the catch shows a toast.
					intent = activity.getPackageManager().getLaunchIntentForPackage(entry.getPackageName());
					try {
                    if(intent!=null) {
						startActivity(intent);
					} else {
						startActivity(new Intent(entry.getPackageName()));
					}

					} catch (ActivityNotFoundException exception) {
						Toast.makeText(activity,
								"Error launching app", Toast.LENGTH_SHORT)
								.show();
					}
					break;
				case R.string.view:
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(String.format(
							"market://details?id=%s", entry.getPackageName())));
					startActivity(intent);
					break;
				case R.string.uninstall:
					intent = new Intent(Intent.ACTION_DELETE);
					intent.setData(Uri.parse("package:"
							+ entry.getPackageName()));
					startActivity(intent);
					break;
				case R.string.details:

					String pkgName = entry.getPackageName();
					int i = Build.VERSION.SDK_INT;
					intent = new Intent();
					final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
					final String APP_PKG_NAME_22 = "pkg";
					// From GINGERBREAD on, the public details-settings action is used. Older
					// versions start the settings component directly and need a version-specific
					// extra key.
					if (i >= Build.VERSION_CODES.GINGERBREAD) {
						startActivity(new Intent(
								"android.settings.APPLICATION_DETAILS_SETTINGS",
								Uri.parse("package:" + pkgName)));
					} else {
						// FROYO reads the package name from the "pkg" extra, and earlier versions
						// read it from the longer key.
						final String appPkgName = (i == Build.VERSION_CODES.FROYO) ? APP_PKG_NAME_22
								: APP_PKG_NAME_21;
						intent.setAction(Intent.ACTION_VIEW);
						intent.setClassName("com.android.settings",
								"com.android.settings.InstalledAppDetails");
						intent.putExtra(appPkgName, pkgName);
						startActivity(intent);
					}
					break;
				case R.string.share:
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					String name = String.format("Name : %s", entry.getLabel());
					String link = String.format("Link : market://details?id=%s",
							entry.getPackageName());
					intent.putExtra(Intent.EXTRA_TEXT, name + "\n" + link);

					startActivity(Intent.createChooser(intent, "Share via"));

				default:

					break;
				}
				// Returns false for every item, including the ones it handled.
				return false;
			}
		});
	}

	/**
	 * Empties the current list, shows both progress indicators and asks the activity's loader to
	 * restart. The REFRESH handling in the receiver hides the indicators again.
	 */
	public final void reloadApps() {
		if (adapter != null)
			adapter.clearAll();
		headerLayout.setVisibility(View.VISIBLE);
		swipeRefresh.setRefreshing(true);
		((MainActivity) activity).restartLoader();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		// Below FROYO the menu comes from home1. From FROYO on, the search item is taken from the
		// menu passed in, and it is wired only when it has an action view.
		if (sdkVersion < Build.VERSION_CODES.FROYO) {
			inflater.inflate(R.menu.home1, menu);
		} else {
			final MenuItem searchItem = menu.findItem(R.id.action_search);
			searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
			if (searchView != null) {
				searchView
						.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
							public final void onFocusChange(View v,
									boolean hasFocus) {
								// Losing focus collapses the search and submits an empty query,
								// which goes through onQueryTextSubmit and clears the filter.
								if (!hasFocus) {
									MenuItemCompat.collapseActionView(searchItem);
									searchView.setQuery("", true);
								}
							}
						});
				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					// A submitted query collapses the view and shows the full list again, so
					// filtering is live only while typing.
					public final boolean onQueryTextSubmit(String s) {
						MenuItemCompat.collapseActionView(searchItem);
						if (adapter != null)
							adapter.getFilter().filter("");
						return false;
					}

					public final boolean onQueryTextChange(String newText) {
						if (adapter != null)
							adapter.getFilter().filter(newText);
						return false;
					}
				});
				// Starts each new menu with an empty, submitted query so the adapter is
				// unfiltered.
				searchView.setQuery("", true);
			}
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		int preferenceId = R.id.sortbynotinstalled;
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		// The codes match the ones written in onOptionsItemSelected: 1 name up, 2 size up, 3
		// install time up, 4 install time down, 5 name down, 6 size down, 7 backed up first and 8
		// backed up last. 8 is the default.
		int sortby1 = prefs.getInt("sortby1", 8);
		switch (sortby1) {
		case 1:
			preferenceId = R.id.sortbyname;
			break;
		case 2:
			preferenceId = R.id.sortbystatus;
			break;
		case 3:
			preferenceId = R.id.sortbyinstalltime;
			break;
		case 4:
			preferenceId = R.id.sortbyinstalltimed;
			break;
		case 5:
			preferenceId = R.id.sortbynamed;
			break;
		case 6:
			preferenceId = R.id.sortbystatusd;
			break;
		case 7:
			preferenceId = R.id.sortbyinstalled;
			break;
		case 8:
			preferenceId = R.id.sortbynotinstalled;
			break;
		default:
			break;
		}
		// A saved id that the current menu lacks, such as one missing from home1, is skipped
		// rather than dereferenced.
		if (menu.findItem(preferenceId) != null)
			menu.findItem(preferenceId).setChecked(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for every listed id, so only ids outside the switch go on to other handlers.
		boolean handled = true;
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		switch (item.getItemId()) {
		case R.id.action_search: {
			// Only the pre-FROYO layout has the inline search field. On newer versions the action
			// view handles search, and this branch does nothing.
			if (sdkVersion < Build.VERSION_CODES.FROYO) {
				if (searchInput.getVisibility() != View.VISIBLE) {
					searchInput.setVisibility(View.VISIBLE);
				} else {
					searchInput.setVisibility(View.GONE);
				}
			}
			break;
		}

		case R.id.sortbynotinstalled: {
			sortComparator = new InstalledLastComparator();
			applySort(sortComparator);
			item.setChecked(true);
			// commit writes synchronously, so the next onPrepareOptionsMenu or applySavedSort
			// already sees the new code.
			prefs.edit().putInt("sortby1", 8).commit();
			break;
		}
		case R.id.sortbyinstalled: {

			sortComparator = new InstalledFirstComparator();
			applySort(sortComparator);
			item.setChecked(true);
			prefs.edit().putInt("sortby1", 7).commit();
			break;
		}
		case R.id.sortbyname: {
			sortComparator = new NameAscComparator();
			applySort(sortComparator);
			item.setChecked(true);
			prefs.edit().putInt("sortby1", 1).commit();
			break;
		}
		case R.id.sortbynamed: {
			sortComparator = new NameDescComparator();
			applySort(sortComparator);
			item.setChecked(true);
			prefs.edit().putInt("sortby1", 5).commit();
			break;
		}
		case R.id.sortbystatus: {
			sortComparator = new SizeAscComparator();
			applySort(sortComparator);
			item.setChecked(true);
			prefs.edit().putInt("sortby1", 2).commit();
			break;
		}
		case R.id.sortbystatusd: {
			sortComparator = new SizeDescComparator();
			applySort(sortComparator);
			item.setChecked(true);
			prefs.edit().putInt("sortby1", 6).commit();
			break;
		}

		case R.id.sortbyinstalltime: {
			sortComparator = new InstallTimeAscComparator();
			applySort(sortComparator);
			item.setChecked(true);
			prefs.edit().putInt("sortby1", 3).commit();
			break;
		}
		case R.id.sortbyinstalltimed: {
			sortComparator = new InstallTimeDescComparator();
			applySort(sortComparator);
			item.setChecked(true);
			prefs.edit().putInt("sortby1", 4).commit();
			break;
		}
		case R.id.reload: {

			reloadApps();
			break;
		}
		default: {
			handled = false;
		}
		}
		return handled;
	}

	// apply the given comparator to the adapter
	private void applySort(Comparator<AppEntry> comparator) {
		// Before the first list arrives there is nothing to sort; the saved order applies then.
		if (adapter != null)
			adapter.sortBy(comparator);

	}

	/**
	 * Rebuilds the comparator from the stored code each time a new adapter is made. Both callers
	 * assign the adapter before calling, which this method requires.
	 */
	private void applySavedSort() {
		Comparator<AppEntry> c = null;
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		int sortby1 = prefs.getInt("sortby1", 8);
		switch (sortby1) {
		case 1: {
			c = new NameAscComparator();
			break;
		}
		case 2: {
			c = new SizeAscComparator();
			break;
		}
		case 3: {
			c = new InstallTimeAscComparator();
			break;
		}
		case 4: {
			c = new InstallTimeDescComparator();
			break;
		}
		case 5: {
			c = new NameDescComparator();
			break;
		}
		case 6: {
			c = new SizeDescComparator();
			break;
		}
		case 7: {
			c = new InstalledFirstComparator();
			break;
		}
		case 8: {
			c = new InstalledLastComparator();
			break;
		}
		default:
			// Unknown codes fall back to the same order as code 8.
			c = new InstalledLastComparator();
		}
		adapter.sortBy(c);
	}

	/**
	 * The flag makes the method idempotent, so the call at the end of every onReceive leaves the
	 * filters unchanged.
	 */
	private void registerPackageReceiver() {
		if (packageFilterRegistered)
			return;
		packageFilterRegistered = true;
		IntentFilter pkgChangeFilter = new IntentFilter(
				"android.intent.action.PACKAGE_ADDED");
		pkgChangeFilter.addAction("android.intent.action.PACKAGE_REMOVED");
		pkgChangeFilter.addAction("android.intent.action.PACKAGE_CHANGED");
		// Package broadcasts carry a "package:" data Uri, and an IntentFilter without a data
		// scheme would not match intents that have data.
		pkgChangeFilter.addDataScheme("package");
		activity.registerReceiver(packageReceiver, pkgChangeFilter);
	}

	@Override
	public void onClick(View v) {
		if (v == backupButton) {
			// A backup runs only when at least one row is checked. This also guarantees that
			// BackupTask.onPreExecute finds a non-null adapter.
			int count = adapter != null ? adapter.countChecked() : 0;
			if (count != 0) {

				// From Honeycomb on, the thread pool runs the task so it does not wait behind
				// other AsyncTasks on the serial executor.
				if (DeviceHelper.isHoneycombOrAbove()) {
					new BackupTask()
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new AppEntry[0]);
				} else {
					new BackupTask()
							.execute(new AppEntry[0]);
				}
			} else {

				Toast.makeText(activity, "select app first!", Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			if (v == deleteButton) {
				confirmUninstall();
			} else {
				// The warning text opens an explanation dialog whose OK button does nothing but
				// close it.
				if (v == warningText) {
					MaterialDialog dialog = new MaterialDialog.Builder(activity)
							.title("No Removable Storage Mounted")
							.content("There is no removable storage mounted like memory card on your phone, so you will lose all your backup apps after Factory reset or Switching to a new phone\n\nSOLUTION\n\nIf you are switching to new phone or factory reset, please insert a sdcard or removable storage or attach your phone to pc and copy Appbackup_restore folder and then copy back to the new phone directory")
							.positiveText("OK").callback(new NoStorageDialogCallback(this))
							.build();
					dialog.setCancelable(true);
					dialog.show();
				} else {
					if (v == checkButton) {
						if (adapter != null) {
							// the check button cycles through three states: 0 -> 1 -> 2 -> 0
							if (checkButton.getTag().equals(0)) {
								// State 1 calls checkAllUnchecked.
								checkButton.setTag(1);
								checkButton
										.setImageResource(R.drawable.btn_check_on_disable_holo_light);
								adapter.checkAllUnchecked();
							} else {
								if (checkButton.getTag().equals(1)) {
									// State 2 calls checkAll, with the checked icon chosen for the
									// current theme.
									checkButton.setTag(2);

									if (MainActivity.isDarkTheme())
										checkButton
												.setImageResource(R.drawable.btn_check_on_holo_dark);
									else
										checkButton
												.setImageResource(R.drawable.btn_check_on_holo_light);
									adapter.checkAll();
								} else {
									// Back at state 0, every row is unchecked and the off icon
									// matches the theme.
									checkButton.setTag(0);
									if (MainActivity.isDarkTheme())
										checkButton
												.setImageResource(R.drawable.btn_check_off_holo_dark);
									else
										checkButton
												.setImageResource(R.drawable.btn_check_off_holo_light);
									adapter.uncheckAll();

								}
							}

						}
					}
				}
			}
		}
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	final void updateStorageStats() {
		// Stats are read only while primary external storage is mounted. Any other state shows
		// "unknown" and an empty bar.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
					.getPath());
			long blocks = stat.getBlockCount();
			long bsize = stat.getBlockSize();
			long blocksavailable = stat.getAvailableBlocks();
			// Both sizes are block counts times block size. For example, 1,000,000 blocks of 4096
			// bytes give 4,096,000,000 bytes.
			long sdTotal = blocks * bsize;
			long sdAvail = blocksavailable * bsize;
			totalText.setText(Formatter.formatFileSize(activity, sdTotal));
			availableText.setText(Formatter.formatFileSize(activity, sdAvail));
			// percentage of used storage
			long iNeed = (sdTotal - sdAvail) * 100L / sdTotal;

			Log.e("new", "progress " + iNeed);
			progressBar.setProgress(0);
			progressBar.setMax(100);
			// Used space as a percentage of the total. With 16 GB total and 4 GB free, (16 - 4) *
			// 100 / 16 = 75, and that value always lies within 0 to 100.
			progressBar.setProgress((int) iNeed);
		} else {
			totalText.setText("unknown");
			availableText.setText("unknown");
			progressBar.setProgress(0);

		}
	}

	/**
	 * Rows for which isBackedUp is true come first, and ties are ordered by label ignoring case.
	 * Backed-up "Zoo" sorts before plain "App".
	 */
	private final class InstalledFirstComparator implements
			Comparator {
		public final int compare(Object a, Object b) {
			AppEntry app1 = (AppEntry) a;
			AppEntry app2 = (AppEntry) b;
			int result;
			if (app1.isBackedUp() == app2.isBackedUp()) {
				result = app1.getLabel()
						.compareToIgnoreCase(app2.getLabel());
			} else {
				if (app1.isBackedUp())
					result = -1;
				else
					result = 1;
			}
			return result;
		}
	}

	/**
	 * The reverse grouping: rows not backed up come first, still ordered by label within each
	 * group.
	 */
	private final class InstalledLastComparator implements Comparator {
		public final int compare(Object a, Object b) {
			AppEntry app1 = (AppEntry) a;
			AppEntry app2 = (AppEntry) b;
			int result;
			if (app1.isBackedUp() == app2.isBackedUp()) {
				result = app1.getLabel()
						.compareToIgnoreCase(app2.getLabel());
			} else {
				if (app1.isBackedUp())
					result = 1;
				else
					result = -1;
			}
			return result;
		}
	}

	private final class NameAscComparator implements Comparator {
		public final int compare(Object a, Object b) {
			AppEntry app1 = (AppEntry) a;
			AppEntry app2 = (AppEntry) b;
			return app1.getLabel()
					.compareToIgnoreCase(app2.getLabel());
		}
	}

	private final class NameDescComparator implements Comparator {
		public final int compare(Object a, Object b) {
			AppEntry app1 = (AppEntry) a;
			AppEntry app2 = (AppEntry) b;
			// Negating the case-insensitive label comparison gives Z to A order.
			return -app1.getLabel()
					.compareToIgnoreCase(app2.getLabel());
		}
	}

	private final class SizeAscComparator implements Comparator {
		public final int compare(Object a, Object b) {
			AppEntry app1 = (AppEntry) a;
			AppEntry app2 = (AppEntry) b;
			/* App size sort ascending */
			if (app1 == null || app2 == null)
				throw new ClassCastException();
			// Sizes are compared as doubles. The inner result is -1 when the first is larger, so
			// negating it puts 100 bytes before 200 bytes.
			double size1 = app1.getSizeBytes();
			double size2 = app2.getSizeBytes();

			int result = 0;
			if (size1 > size2)
				result = -1;
			else if (size1 == size2)
				result = 0;
			else if (size1 < size2)
				result = 1;
			return -result;
		}
	}

	private final class SizeDescComparator implements Comparator {
		public final int compare(Object a, Object b) {
			AppEntry app1 = (AppEntry) a;
			AppEntry app2 = (AppEntry) b;
			/* App size sort descending */
			if (app1 == null || app2 == null)
				throw new ClassCastException();
			double size1 = app1.getSizeBytes();
			double size2 = app2.getSizeBytes();

			int result = 0;
			if (size1 > size2)
				result = -1;
			else if (size1 == size2)
				result = 0;
			else if (size1 < size2)
				result = 1;
			return result;
		}
	}

	/**
	 * The inner result favours the later timestamp, and negating it puts older installs first.
	 */
	private final class InstallTimeAscComparator implements
			Comparator {
		public final int compare(Object a, Object b) {
			AppEntry app1 = (AppEntry) a;
			AppEntry app2 = (AppEntry) b;
			int result = 0;
			if (app1.getTimestamp() > app2.getTimestamp())
				result = -1;
			else if (app1.getTimestamp() == app2.getTimestamp())
				result = 0;
			else if (app1.getTimestamp() < app2.getTimestamp())
				result = 1;
			return -result;
		}
	}

	private final class InstallTimeDescComparator implements
			Comparator {
		public final int compare(Object a, Object b) {
			AppEntry app1 = (AppEntry) a;
			AppEntry app2 = (AppEntry) b;
			int result = 0;
			if (app1.getTimestamp() > app2.getTimestamp())
				result = -1;
			else if (app1.getTimestamp() == app2.getTimestamp())
				result = 0;
			else if (app1.getTimestamp() < app2.getTimestamp())
				result = 1;
			return result;
		}
	}

	/**
	 * Handles system package events and the app's own broadcasts through one onReceive. Every
	 * branch runs on the main thread, so it can touch the views directly.
	 */
	private final class PackageEventReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			boolean suggest;
			File[] files;
			String action = intent.getAction();
			Uri data = intent.getData();
			// For package broadcasts the name is the scheme-specific part of
			// "package:com.example.app". The app's own broadcasts pass it in the "pkgname" extra.
			String pkgName = data != null ? data.getEncodedSchemeSpecificPart()
					: intent.getExtras().getString("pkgname");
			if ("android.intent.action.PACKAGE_REMOVED"
					.equalsIgnoreCase(action)) {
				// A removed package leaves both AppBackup's list and the adapter's rows, when an
				// adapter exists.
				AppBackup.removeAppByPackage(pkgName);
				if (adapter != null)
					adapter.removeByName(pkgName);
			} else if ("android.intent.action.PACKAGE_ADDED"
					.equalsIgnoreCase(action)) {
				// An added package rebuilds the adapter from AppBackup.getInstalledApps, reapplies
				// the saved sort and scrolls back to the position saved in onPause.
				adapter = new AppListAdapter(activity, imageLoader,
						AppListFragment.this);
				adapter.setItems(AppBackup.getInstalledApps());
				appList.setAdapter(adapter);
				updateStorageStats();
				applySavedSort();
				appList.setSelection(scrollPosition);
			} else if (".FILE_DELETE".equalsIgnoreCase(action)) {
				// A deleted backup file only unchecks its row and leaves the list in place.
				System.out.println("delete intent received");
				if (adapter != null)
					adapter.uncheckByName(pkgName);
			} else if ("REFRESH".equalsIgnoreCase(action)) {
				System.out.println("refresh intent received");
				// The full-refresh path builds a fresh adapter and also hides the loading header,
				// the swipe spinner and the storage warning.
				adapter = new AppListAdapter(activity, imageLoader,
						AppListFragment.this);
				adapter.setItems(AppBackup.getInstalledApps());
				appList.setAdapter(adapter);
				applySavedSort();
				backupButton.setTextColor(MainActivity.themeColor);
				updateStorageStats();
				headerLayout.setVisibility(View.GONE);
				swipeRefresh.setRefreshing(false);
				warningText.setVisibility(View.GONE);
			}
			// The move suggestion runs after every action, but only with auto-backup on, the
			// suggestion preference set and a version below KitKat.
			suggest = AppPreferences.isSuggest();
			// suggest moving old backups from internal storage to the removable one
			if (AppBackup.autoBackupEnabled && suggest && !DeviceHelper.isKitKatOrAbove()) {
				String path = Environment.getExternalStorageDirectory()
						+ "/Appbackup_restore";
				// The paths are compared ignoring case. When the cached folder is primary external
				// storage itself there is nothing to move.
				if (!(AppBackup.cachedFolder + "/Appbackup_restore")
						.equalsIgnoreCase(path)) {
					File folder = new File(path);
					if (folder.exists())
						if (folder.isDirectory()) {
							files = folder.listFiles();
							// The dialog appears only when the old folder lists at least one
							// entry.
							if (files != null && files.length != 0) {
								String message = "You Have Apps in non-removable storage and it is recommended by us to move apps to external removable storage"
										+ "as you will lose all your backup apps when factory reset or switching to new phone if u do not move apps now\n"
										+ "NOTE:-new backup apps will automatically saved"
										+ "to removable storage and old apps in non removable storage will not show here as backuped\n"
										+ "From:- "
										+ path
										+ "\n"
										+ "\nTo:-"
										+ AppBackup.cachedFolder
										+ "/Appbackup_restore\n\n"
										+ "Do you want to move the backup app as recommended by us?";
								// The positive button starts RestoreTask through
								// MoveToStorageDialogCallback. The negative button opens a mail
								// chooser whose body is the old folder path.
								MaterialDialog dialog = new MaterialDialog.Builder(activity)
										.content(message)
										.title("Move To Removable Storage")
										.positiveText("Need Help")
										.negativeText("Ok")
										.callback(new MoveToStorageDialogCallback(
												AppListFragment.this, path))
										.build();
								dialog.setCancelable(true);
								dialog.show();

							}
						}
				}
			}
			if (!(".FILE_DELETE".equalsIgnoreCase(action) || "REFRESH"
					.equalsIgnoreCase(action))) {
				registerPackageReceiver();
			}
		}
	}

	/**
	 * Copies selected APKs off the main thread. onPreExecute and onPostExecute run on the main
	 * thread around backupSelected.
	 */
	private final class BackupTask extends AsyncTask {
		String failedLog;
		/**
		 * Written by the worker thread and read in onPostExecute, which AsyncTask runs only after
		 * doInBackground returns.
		 */
		int failureCount;
		// The rows as the backup began; a reload may replace or shrink the list meanwhile.
		List<AppEntry> entries;

		protected final Object doInBackground(Object... params) {
			return backupSelected();
		}

		protected final void onPostExecute(Object v) {
			updateStorageStats();
			if (backupDialog != null)
				backupDialog.dismissAllowingStateLoss();
			// Any failure shows the collected names. Its buttons mail the log or reload the list
			// through ReportBackupFailureCallback.
			if (failureCount > 0) {
				String message = "Failed to Backup Following apps:-\n"
						+ failedLog
						+ "\n\n"
						+ "Possible Causes are:-\n1.Check your sdcard has space to save apps or it is inserted and "
						+ "mounted\n2.Make sure the app is not write protected."
						+ "\n3.Check the app you are trying to backup is installed(reload the list)\n";
				MaterialDialog dialog = new MaterialDialog.Builder(activity)
						.title("Unable to save")
						.content(message)
						.positiveText("Report to developer")
						.negativeText("Reload")
						.callback(new ReportBackupFailureCallback(AppListFragment.this,
								failedLog)).build();
				dialog.setCancelable(true);
				dialog.show();
			}
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}

		protected final void onProgressUpdate(Object... progress) {
			// The cast holds because publishProgress is always handed a one-element Integer[],
			// which becomes the varargs array itself.
			Integer[] prog = (Integer[]) progress;
			backupDialog.setProgress(prog[0]);
		}

		/**
		 * The dialog is shown before the worker starts, so onProgressUpdate always finds
		 * backupDialog set.
		 */
		protected final void onPreExecute() {
			FragmentManager fm = activity.getSupportFragmentManager();
			backupDialog = new SavingDialogFragment();
			backupDialog.show(fm, "Please Wait");
			entries = new ArrayList<AppEntry>(adapter.getItems());
		}

		@SuppressLint("NewApi")
		private Void backupSelected() {
			// Reset on each run, so every dialog lists only the failures from that run.
			failedLog = "";
			failureCount = 0;
			if (adapter != null) {
				int size = entries.size();
				if (size != 0) {

					for (int i = 0; i < size; i++) {
						AppEntry entry = entries.get(i);

						if (entry.isSelected()) {
							File file = new File(entry.getApkPath());
							// The target name joins label and version, for example "Maps 1.2.apk".
							String name = String.format("%s %s.apk",
									entry.getLabel(), entry.getVersionName());
							// write through the document tree when one was chosen
							if (DeviceHelper.isLollipopOrAbove()&&AppPreferences.getBackupUri(activity)!=null) {
								Uri treeUri =AppPreferences.getBackupUri(activity);


								// createFile adds a new document in the chosen tree, and its Uri
								// is then opened for writing through the content resolver.
								DocumentFile documentFile = DocumentFile.fromTreeUri(activity, treeUri);
								documentFile = documentFile.createFile("application/vnd.android.package-archive", name);

								// Closed before the app counts as saved; on an error the try closes them.
								try (ParcelFileDescriptor descriptor = activity.getContentResolver().openFileDescriptor(documentFile.getUri(), "w");
										FileInputStream fis = new FileInputStream(file);
										FileOutputStream fos = new FileOutputStream(descriptor.getFileDescriptor())) {
									Log.e("new", "app saved as " + entry.getLabel());
									// Copies from position 0 for the full source size in one
									// channel transfer.
									fos.getChannel().transferFrom(fis.getChannel(), 0, fis.getChannel().size());
									fis.close();
									fos.close();
									descriptor.close();
									// The entry is passed to AppBackup.selectApp only after the
									// copy and the closes finish without an exception.
									AppBackup.selectApp(entry);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									// Each failure adds a line such as "Maps v1.2" to the log that
									// the dialog shows.
									String pkgName = String.format("%s v%s",
											entry.getLabel(), entry.getVersionName());
									failedLog = failedLog.concat(pkgName);
									failedLog = failedLog.concat("\n");
									failureCount += 1;
								} catch (IOException e) {
									e.printStackTrace();
									String pkgName = String.format("%s v%s",
											entry.getLabel(), entry.getVersionName());
									failedLog = failedLog.concat(pkgName);
									failedLog = failedLog.concat("\n");
									failureCount += 1;

								} catch (NullPointerException e) {
									e.printStackTrace();
									String pkgName = String.format("%s v%s",
											entry.getLabel(), entry.getVersionName());
									failedLog = failedLog.concat(pkgName);
									failedLog = failedLog.concat("\n");
									failureCount += 1;

								}



							} else {
								// Without a document tree, the APK goes into the backup directory
								// path from preferences, and missing parent folders are created
								// first.
								String path = AppPreferences.getBackupDirectory(activity);
								System.out.println(path);
								File folder = new File(path);
								File target = new File(folder, name);
								try {
									final File dir = target.getParentFile();
									if (dir != null && !dir.exists()
											&& !dir.mkdirs())
										throw new IOException("Cannot create dir "
												+ dir.getAbsolutePath());

									Log.e("new", "app saved as "
											+ entry.getLabel());
									// Both are closed, on an error too, before the app counts as saved.
									try (FileInputStream fis = new FileInputStream(file);
											FileOutputStream fos = new FileOutputStream(target)) {
										fos.getChannel().transferFrom(fis.getChannel(),
												0, fis.getChannel().size());
									}
									AppBackup.selectApp(entry);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									String pkgName = String.format("%s v%s",
											entry.getLabel(), entry.getVersionName());
									failedLog = failedLog.concat(pkgName);
									failedLog = failedLog.concat("\n");
									failureCount += 1;
								} catch (IOException e) {
									e.printStackTrace();
									String pkgName = String.format("%s v%s",
											entry.getLabel(), entry.getVersionName());
									failedLog = failedLog.concat(pkgName);
									failedLog = failedLog.concat("\n");
									failureCount += 1;

								} catch (NullPointerException e) {
									e.printStackTrace();
									String pkgName = String.format("%s v%s",
											entry.getLabel(), entry.getVersionName());
									failedLog = failedLog.concat(pkgName);
									failedLog = failedLog.concat("\n");
									failureCount += 1;
								}
							}
						}
						// Progress is taken after row i is handled. With 4 rows the values are 0,
						// 25, 50 and 75.
						int p = i * 100 / size;
						publishProgress(new Integer[] { p });
					}

					// Sent once after the loop with an empty "pkgname" extra, and only when the
					// snapshot had rows.
					Intent intent = new Intent(".BACKUP");
					intent.putExtra("pkgname", "");
					activity.sendBroadcast(intent);

				}
			}

			return null;
		}
	}

	/**
	 * Moves APK files from the old folder on primary external storage into the cached folder. It
	 * runs only after MoveToStorageDialogCallback has shown restoreDialog.
	 */
	public final class RestoreTask extends AsyncTask {
		String failedLog;
		int failureCount;

		protected final Object doInBackground(Object... params) {
			return restoreFromBackupFolder();
		}

		protected final void onPostExecute(Object v) {
			updateStorageStats();
			if (restoreDialog != null)
				restoreDialog.dismissAllowingStateLoss();
			if (failureCount > 0) {
				String message = "Failed to Move Following Backup apps:-\n"
						+ failedLog
						+ "\n\n"
						+ "Possible Causes are:-\n1.Check your sdcard has space to save apps or it is inserted and "
						+ "mounted\n";
				MaterialDialog dialog = new MaterialDialog.Builder(activity)
						.title("Unable to Move")
						.content(message)
						.positiveText("Report to developer")
						.negativeText("Cancel")
						.callback(new ReportMoveFailureCallback(AppListFragment.this,
								failedLog)).build();
				dialog.setCancelable(true);
				dialog.show();
			} else {
				// The list is reloaded only when every file moved. Otherwise the failure dialog is
				// left for the user.
				reloadApps();
			}
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}

		protected final void onProgressUpdate(Object... progress) {
			Integer[] prog = (Integer[]) progress;
			restoreDialog.setProgress(prog[0]);
		}

		/**
		 * Left empty because the callback that starts the task has already shown restoreDialog.
		 */
		protected final void onPreExecute() {
		}

		private Void restoreFromBackupFolder() {

			if (adapter != null) {
				failedLog = "";
				failureCount = 0;
				// The source is always "Appbackup_restore" under primary external storage, the
				// same folder the receiver checks before suggesting the move.
				String oldPath = Environment.getExternalStorageDirectory()
						+ "/Appbackup_restore";
				File folder = new File(oldPath);
				if (folder.exists()) {
					int i = 0;
					File[] files = folder.listFiles();
					if (files != null)
						for (File file : Arrays.asList(files)) {
							if (!file.isDirectory()) {
								// The match ignores case and only needs ".apk" somewhere in the
								// name, so "Maps 1.2.APK" qualifies.
								if (file.getName().toLowerCase()
										.contains(".apk")) {
									String fileName = file.getName();
									// The destination keeps the file name under the cached
									// folder's "Appbackup_restore" directory.
									String path = AppBackup.cachedFolder + "/Appbackup_restore";
									File newFolder = new File(path);
									File target = new File(newFolder, fileName);
									try {
										final File dir = target.getParentFile();
										if (dir != null && !dir.exists()
												&& !dir.mkdirs())
											throw new IOException(
													"Cannot create dir "
															+ dir.getAbsolutePath());
										// Both are closed, on an error too, before the old file goes.
										try (FileInputStream fis = new FileInputStream(
												file);
												FileOutputStream fos = new FileOutputStream(
														target)) {
											fos.getChannel()
													.transferFrom(
															fis.getChannel(),
															0,
															fis.getChannel().size());
										}
										/* delete the old file */
										file.delete();
									} catch (FileNotFoundException e) {
										e.printStackTrace();
										// Move failures are logged by file name, one per line.
										String pkgName = file.getName();
										failedLog = failedLog.concat(pkgName);
										failedLog = failedLog.concat("\n");
										failureCount += 1;
									} catch (IOException e) {
										e.printStackTrace();
										String pkgName = file.getName();
										failedLog = failedLog.concat(pkgName);
										failedLog = failedLog.concat("\n");
										failureCount += 1;

									} catch (NullPointerException e) {
										e.printStackTrace();
										String pkgName = file.getName();
										failedLog = failedLog.concat(pkgName);
										failedLog = failedLog.concat("\n");
										failureCount += 1;
									}

								}
								// i counts every non-directory file, APK or not, so progress still
								// advances on skipped files.
								i++;
								// out of the folder's entries, which i never passes
								int p = i * 100 / files.length;
								publishProgress(new Integer[] { p });
							}
						}
				}

			}
			return null;
		}

	}

}
