/*
 * Shows the backed-up APK entries in a list and lets the user select, filter, sort, install, share
 * and delete them, while showing how full the data partition is. initialize wires the views and
 * registers one PackageReceiver for both the app's ".BACKUP"/"REFRESH" broadcasts and the package
 * add, remove and change events. Unless external storage is unmounted, the adapter is created only
 * when one of those two broadcasts arrives, so most handlers check it for null. Selection lives in
 * the AppEntry objects: taps and long presses set it and then drive a support ActionMode, and
 * ending that mode unchecks everything. The chosen sort order is kept as an integer code under
 * "sortby2" in the activity's preferences and is read back on every list reload.
 */
package us.lanlelin.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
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
import java.util.ArrayList;
import java.util.Comparator;

import us.lanlelin.prefs.AppPreferences;
import us.lanlelin.prefs.BackupLoader;
import us.lanlelin.prefs.RetainedCache;
import us.renmeto.appbackup.AppBackup;
import us.renmeto.appbackup.AppEntry;
import us.renmeto.appbackup.AppListAdapter;
import us.renmeto.appbackup.BackupListener;
import us.renmeto.appbackup.MainActivity;
import us.renmeto.appbackup.R;

public class BackupFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, TextWatcher, View.OnClickListener,
AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, BackupListener
{
	/**
	 * Filled by updateStorageInfo with a 0 to 100 used-space bar and the formatted total size of
	 * the data partition.
	 */
	ProgressBar storageProgress;
	/**
	 * Formatted total and free byte counts of the data partition, set by updateStorageInfo.
	 */
	TextView totalSize, availableSize;
	private ImageButton deleteButton, checkButton;
	/**
	 * Set by initialize; a null value tells onActivityCreated that initialization has not run yet.
	 */
	AppCompatActivity activity;
	private ListView appList;
	private AppListAdapter adapter;
	private SearchView searchView;
	private EditText searchInput;
	private Button backupButton;
	private AdView adView;
	private TextView warningText;
	private BackupLoader backupLoader;
	private SwipeRefreshLayout swipeRefresh;
	LinearLayout progressHeader;
	View rootView;
	/**
	 * Read once when the class loads and compared against FROYO to choose between the menu
	 * SearchView and the inline search box.
	 */
	public static final int SDK_VERSION = Build.VERSION.SDK_INT;
	private ActionMode	actionMode;
	/**
	 * First visible row, saved in onPause and scrolled back to after each list reload in
	 * PackageReceiver.
	 */
	int listPosition;
	TextView noSdWarning;
	/**
	 * Last comparator picked from the menu; reloads ignore this field and rebuild the order from
	 * the saved code in applySortOrder.
	 */
	Comparator<AppEntry> sorter;
	/**
	 * One receiver instance serves both the ".BACKUP"/"REFRESH" filter and the package-event
	 * filter.
	 */
	private BroadcastReceiver receiver = new PackageReceiver();
	// Registering the receiver again would add a second delivery of each package event.
	private boolean packageFilterRegistered;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout follows the theme at creation time; both layouts are searched for the same
		// view ids in initialize.
		if(MainActivity.isDarkTheme())
			rootView = inflater.inflate(R.layout.fragment_layout, container, false);
		else
			rootView = inflater.inflate(R.layout.fragment_layout_light, container, false);

		// initialize needs the activity. If it is not attached yet, onActivityCreated runs
		// initialize instead, and the null check on the activity field there keeps it from running
		// twice.
		if(getActivity()!=null)
			initialize();
		return rootView;
	}

	@Override
	public void afterTextChanged(Editable s)
	{

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Filtering for the inline search box used below FROYO; typing before the first list
		// arrives does nothing.
		if (adapter!=null)
		{
			adapter.getFilter().filter(s.toString());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (activity == null)
		{
			initialize();
		}
	}

	/**
	 * Builds the icon loader and its retained cache, registers the receiver, binds every view and
	 * turns on both spinners. With storage mounted the list stays empty until a ".BACKUP" or
	 * "REFRESH" broadcast fills it.
	 */
	private void initialize()
	{
		activity = (AppCompatActivity) getActivity();
		setHasOptionsMenu(true);
		// create new cache configuration
		RetainedCache.CacheConfig cacheConfig = new RetainedCache.CacheConfig(activity, "appbackup");
		cacheConfig.apply();
		// The icon pixel size is derived from the screen density and handed to the loader.
		final float density = AppBackup.getScreenDensity(activity);
		final int iconSize = AppBackup.toIconPixels(density);
		backupLoader=new BackupLoader(activity,iconSize);
		backupLoader.loadDefaultIcon();
		backupLoader.initCache(activity.getSupportFragmentManager(),cacheConfig);

		// These app-defined actions carry no data URI. They need a filter of their own, because a
		// filter that names a data scheme does not match intents without data.
		IntentFilter filter = new IntentFilter(".BACKUP");
		filter.addAction("REFRESH");
		activity.registerReceiver(receiver, filter);
		registerPackageReceiver();

		adView = (AdView) rootView.findViewById(R.id.ad);
		storageProgress = (ProgressBar) rootView.findViewById(R.id.progressBar);
		storageProgress.setMax(100);
		totalSize = (TextView) rootView.findViewById(R.id.tot1);
		availableSize = (TextView) rootView.findViewById(R.id.avail1);
		noSdWarning = (TextView) rootView.findViewById(R.id.nosd);
		final boolean proversion = AppPreferences.getBooleanPreference("proversion", false);
		// Ads load only when the pro flag is off. The AdView is still paused, resumed and
		// destroyed with the fragment either way.
		if (!proversion)
		{
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}

		appList = (ListView) rootView.findViewById(R.id.appslist);

		// Makes the divider drawable fully transparent instead of removing it.
		appList.getDivider().setAlpha(0);
		appList.setOnItemClickListener(this);

		AbsListView.OnScrollListener listener=new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Icon loading pauses only while the list flings and resumes on idle or touch
				// scrolling.
				if(scrollState==SCROLL_STATE_FLING)
				{
					backupLoader.setPaused(true);
				}
				else
				{
					backupLoader.setPaused(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{

			}
		};
		appList.setOnScrollListener(listener);
		warningText = (TextView) rootView.findViewById(R.id.warning);
		warningText.setOnClickListener(this);

		checkButton = (ImageButton) rootView.findViewById(R.id.check1);
		// The tag drives the three-state select button in onClick and starts at state 0.
		checkButton.setTag(0);
		checkButton.setOnClickListener(this);
		backupButton = (Button) rootView.findViewById(R.id.bkp);
		backupButton.setTextColor(AppPreferences.getThemeColor(activity));
		deleteButton = (ImageButton) rootView.findViewById(R.id.delete);

		backupButton.setOnClickListener(this);
		searchInput = (EditText) rootView.findViewById(R.id.inputsearch);


		searchInput.addTextChangedListener(this);
		searchInput.setVisibility(View.GONE);


		progressHeader=(LinearLayout)rootView.findViewById(R.id.linlaHeaderProgress);
		// The main button is labelled restore; onClick sends each selected APK to an install
		// intent.
		backupButton.setText(getResources().getString(R.string.restore));
		deleteButton.setOnClickListener(this);
		appList.setFastScrollEnabled(true);
		appList.setOnItemLongClickListener(this);
		swipeRefresh=(SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(R.color.blue,R.color.green,R.color.deep_orange,R.color.red);
		swipeRefresh.setRefreshing(true);
		progressHeader.setVisibility(View.VISIBLE);

		String state = Environment.getExternalStorageState();
		// With no mounted external storage, the warning shows and an empty adapter is installed
		// right away. applySortOrder needs the adapter to be set first.
		if(!state.equals(Environment.MEDIA_MOUNTED))
		{
			noSdWarning.setVisibility(View.VISIBLE);
			adapter = new AppListAdapter(activity, backupLoader,this);
			adapter.setItems(new ArrayList<AppEntry>());
			appList.setAdapter(adapter);
			applySortOrder();
			updateStorageInfo();
		}
	}

	@Override
	public void onRefresh()
	{
		reloadList();
	}

	@Override
	public void onItemClick(AdapterView<?> lv, View v, int pos, long id)
	{
		// A tap toggles the entry's own selected flag. The adapter redraws from those flags, and
		// onSelectionChanged then updates the action mode.
		AppEntry entry = (AppEntry) lv.getItemAtPosition(pos);
		if(entry.isSelected())
			entry.setSelected(false);
		else
			entry.setSelected(true);
		adapter.notifyDataSetChanged();
		onSelectionChanged();
	}
	@Override
	public void onSelectionChanged()
	{
		// When the preference allows it, a tap may start the action mode. Otherwise taps only
		// retitle or end a mode that a long press started.
		if(AppPreferences.isActionModeClick())
		{
			updateSelectionMode();
		}
		else
		{
			final int selectedCount = adapter.countChecked();
			boolean selectionMode = (selectedCount > 0);
			if(!selectionMode)
			{
				if(actionMode!=null)
				{
					actionMode.finish();
				}
			}
			if(actionMode!=null)
				actionMode.setTitle(String.valueOf(selectedCount) + " selected");
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> lv, View v, int pos, long id)
	{
		// A long press always selects and never toggles, and it always goes through
		// updateSelectionMode. Returning true consumes the event, so onItemClick does not toggle
		// the entry back.
		final AppEntry entry = (AppEntry) lv.getItemAtPosition(pos);
		entry.setSelected(true);
		adapter.notifyDataSetChanged();
		updateSelectionMode();
		return true;
	}
	public final void finishSelection()
	{
		if(actionMode!=null)
			actionMode.finish();
	}

	private void updateSelectionMode()
	{
		// Keeps the action mode in step with the count: it starts at the first selection and
		// finishes at zero. A running mode shows the count as its title, for example "3 selected".
		final int selectedCount = adapter.countChecked();
		final boolean selectionMode = (selectedCount > 0);
		if(selectionMode && actionMode == null)
		{
			actionMode = activity.startSupportActionMode(new SelectionActionCallback());
		}
		else
			if(!selectionMode && actionMode != null)
			{
				actionMode.finish();
			}

		if(actionMode!=null)
			actionMode.setTitle(String.valueOf(selectedCount) + " selected");
	}
	public final void shareSelected()
	{
		// Collects a file URI for every selected entry among the adapter's current items and sends
		// them all in one ACTION_SEND_MULTIPLE intent with a wildcard type.
		if(adapter!=null && adapter.countChecked()!=0)
		{
			final ArrayList<Uri> files = new ArrayList<Uri>();
			final Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.setType("*/*");
			for(AppEntry entry : adapter.getItems())
			{
				if(entry.isSelected())
					files.add(Uri.fromFile(new File(entry.getApkPath())));
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
			startActivity(intent);
		}
		else
		{
			Toast.makeText(activity, "Select App First", Toast.LENGTH_LONG).show();
		}

	}
	public final void deleteSelected()
	{
		if(adapter!=null && adapter.countChecked()!=0)
			confirmDelete();
		else
			Toast.makeText(activity, "Select App First", Toast.LENGTH_LONG).show();

	}

	/**
	 * Per-row popup. String resource ids double as item ids, so the switch below matches them
	 * directly. Returning false leaves the click unconsumed.
	 */
	@Override
	public void onOptionButtonClick(final View v, final AppEntry entry, int position)
	{
		PopupMenu popupMenu = new PopupMenu(activity,v);
		Menu menu=popupMenu.getMenu();

		menu.add(0, R.string.install, 0, R.string.install);
		menu.add(0, R.string.delete, 1, R.string.delete);
		menu.add(0, R.string.shareapp, 2, R.string.shareapp);
		menu.add(0, R.string.sharelink, 3, R.string.sharelink);
		menu.add(0, R.string.search, 4, R.string.search);

		popupMenu.show();
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				switch (item.getItemId()) {
					case R.string.install:
						install(entry);
						break;
					case R.string.delete:
						deleteApp(entry);
						break;
					case R.string.shareapp:
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("apk/*");
						shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + entry.getApkPath()));
						startActivity(Intent.createChooser(shareIntent, "Share via"));
						break;
					case R.string.sharelink:
						Intent linkIntent = new Intent(Intent.ACTION_SEND);
						linkIntent.setType("text/plain");
						String subject = String.format("Name : %s",entry.getLabel());
						String link = String.format("Link : market://details?id=%s",entry.getPackageName());
						linkIntent.putExtra(Intent.EXTRA_TEXT, subject + "\n" + link);
						startActivity(Intent.createChooser(linkIntent, "Share via"));
						break;
					case R.string.search:
						Intent marketIntent = new Intent(Intent.ACTION_VIEW);
						// Opens the store page for this package name.
						marketIntent.setData(Uri.parse(String.format("market://details?id=%s",entry.getPackageName())));
						startActivity(marketIntent);
						break;
				}
				return false;
			}
		}
		);

	}

	protected void install(final AppEntry app)
	{
		// Hands the APK file to whichever activity handles the package-archive MIME type.
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(app.getApkPath())),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	protected final void deleteApp(final AppEntry app)
	{
		final File file = new File(app.getApkPath());
		if(file.exists() && file.delete())
		{
			// The broadcast goes out only once the file is deleted. A file that is missing or
			// cannot be deleted leaves the entry in the list.
			Intent intent = new Intent(".FILE_DELETE");
			intent.putExtra("pkgname", app.getPackageName());
			activity.sendBroadcast(intent);
			AppBackup.deselectApp(app);
			adapter.removeItem(app);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Handles the package removed and added events by finding adapter entries through the package
	 * name. The ".BACKUP" and "REFRESH" actions load AppBackup's selected apps into the adapter,
	 * creating it on first use, then re-sort the list and restore the scroll position.
	 */
	private final class PackageReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(final Context ctx, Intent intent)
		{
			String action=intent.getAction();
			Uri data=intent.getData();
			String packagename=null;

			// Package events carry the name as the scheme-specific part of a "package:" URI, and
			// the app's own broadcasts carry it in the "pkgname" extra. A missing name becomes the
			// empty string, so the lookups below never get null.
			if(data!=null)
				packagename = data.getEncodedSchemeSpecificPart();
			else
				packagename=intent.getExtras().getString("pkgname");

			if(packagename==null)
				packagename="";

			if(Intent.ACTION_PACKAGE_REMOVED.equalsIgnoreCase(action))
			{
				if(adapter!=null)
					adapter.uncheckAndClearByName(packagename);
			}
			else
				if(Intent.ACTION_PACKAGE_ADDED.equalsIgnoreCase(action))
				{
					if(adapter!=null)
					{
						// checkByName returns the matching entry or null, and only a match is
						// recorded in AppBackup as installed.
						final AppEntry entry = adapter.checkByName(packagename);
						if(entry!=null)
							AppBackup.addInstalledApp(entry);
					}
				}
				else
					if(".BACKUP".equalsIgnoreCase(action))
					{
						System.out.println("delete intent received");
						// ".BACKUP" reloads the list and leaves the spinners alone. "REFRESH"
						// below also stops both spinners, hides the warning and reapplies the
						// theme colour.
						if(adapter==null)
						{
							adapter=new AppListAdapter(activity,backupLoader,BackupFragment.this);
							adapter.setItems(AppBackup.getSelectedApps());
							appList.setAdapter(adapter);
						}
						else
						{
							adapter.setItems(AppBackup.getSelectedApps());
						}


						applySortOrder();
						updateStorageInfo();

						// Scrolls back to the row index saved in onPause. The index refers to the
						// freshly sorted list, not to a particular app.
						appList.setSelection(listPosition);
					}
					else
						if("REFRESH".equalsIgnoreCase(action))
						{
							System.out.println("refresh intent received");
							if(adapter==null)
							{
								adapter=new AppListAdapter(activity,backupLoader,BackupFragment.this);
								adapter.setItems(AppBackup.getSelectedApps());
								appList.setAdapter(adapter);
							}
							else
							{
								adapter.setItems(AppBackup.getSelectedApps());
							}
							updateStorageInfo();
							backupButton.setTextColor(MainActivity.themeColor);

							applySortOrder();
							appList.setSelection(listPosition);
							swipeRefresh.setRefreshing(false);
							progressHeader.setVisibility(View.GONE);
							warningText.setVisibility(View.GONE);
						}

			// A package-changed event matches none of the branches above and only reaches this
			// call, which returns at once because the flag is already set.
			if(!".BACKUP".equalsIgnoreCase(action) && !"REFRESH".equalsIgnoreCase(action))
			{
				registerPackageReceiver();
			}
		}
	}

	@Override
	public void onResume()
	{
		// Storage figures are recomputed on each resume, so the bar reflects space used or freed
		// while the fragment was paused.
		adView.resume();
		updateStorageInfo();
		super.onResume();
	}
	@Override
	public void onDestroy()
	{
		adView.destroy();
		// One unregister call removes the receiver from both filters that initialize registered.
		activity.unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		adView.pause();
		listPosition = appList.getFirstVisiblePosition();
		super.onPause();
	}

	private void reloadList()
	{
		// Both spinners stay visible until the "REFRESH" broadcast handled in PackageReceiver. The
		// adapter is null until the first list has arrived.
		if(adapter!=null)
			adapter.clearAll();
		progressHeader.setVisibility(View.VISIBLE);
		swipeRefresh.setRefreshing(true);
		((MainActivity) activity).restartLoader();
	}

	private void registerPackageReceiver()
	{
		// The flag is set before registering, so any later call returns here.
		if(packageFilterRegistered)
			return;
		packageFilterRegistered = true;
		IntentFilter f=new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		f.addAction(Intent.ACTION_PACKAGE_REMOVED);
		f.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// The package-added, removed and changed broadcasts carry a "package:" URI, and they match
		// this filter only with this scheme declared.
		f.addDataScheme("package");
		activity.registerReceiver(receiver, f);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Below FROYO the fragment inflates its own menu, and search uses the EditText toggled in
		// onOptionsItemSelected. From FROYO on, this branch inflates nothing: it expects an
		// action_search item already in the menu and casts its action view to SearchView.
		if (SDK_VERSION < Build.VERSION_CODES.FROYO)
		{
			inflater.inflate(R.menu.home1, menu);
		}
		else
		{

			final MenuItem searchItem = menu.findItem(R.id.action_search);

			searchView  = (SearchView) MenuItemCompat.getActionView(searchItem);
			searchView.setOnQueryTextFocusChangeListener(new android.view.View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Losing focus collapses the search item and empties the query.
					if (hasFocus == false) {
						MenuItemCompat.collapseActionView(searchItem);
						searchView.setQuery("", true);

					}

				}
			});
			searchView.setOnQueryTextListener(
					new SearchView.OnQueryTextListener()
					{
						@Override
						public boolean onQueryTextChange(String newText)
						{
							if (adapter!=null)
							{
								adapter.getFilter().filter(newText);
							}
							return false;
						}

						@Override
						public boolean onQueryTextSubmit(String query)
						{
							// Submitting collapses the view and resets the filter to the empty
							// string, which shows every entry again.
							MenuItemCompat.collapseActionView(searchItem);
							if (adapter!=null)
							{
								adapter.getFilter().filter("");
							}
							return false;
						}
					}
					);

			searchView.setQuery("", true);
		}

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// Maps the saved "sortby2" code to its menu item so the check mark shows the active order.
		// This code table must match the ones in onOptionsItemSelected and applySortOrder. An
		// unknown code leaves the default, sortbynotinstalled.
		SharedPreferences prefs=activity.getPreferences(Context.MODE_PRIVATE);
		int checkedId = R.id.sortbynotinstalled;

		switch (prefs.getInt("sortby2", 8))
		{
			case 1 :checkedId = R.id.sortbyname;break;
			case 2 : checkedId = R.id.sortbystatus;break;
			case 3 :checkedId = R.id.sortbyinstalltime;break;
			case 4 :checkedId = R.id.sortbyinstalltimed;break;
			case 5 :checkedId = R.id.sortbynamed;break;
			case 6 :checkedId = R.id.sortbystatusd;break;
			case 7 :checkedId = R.id.sortbyinstalled;break;
			case 8 :checkedId = R.id.sortbynotinstalled;break;
		}
		// The check is set only when that item exists in this menu.
		if(menu.findItem(checkedId)!=null)
		{
			menu.findItem(checkedId).setChecked(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		SharedPreferences prefs=activity.getPreferences(Context.MODE_PRIVATE);

		switch (item.getItemId())
		{
			case R.id.action_search:
				// From FROYO on, nothing is done here and true is still returned.
				if(SDK_VERSION<Build.VERSION_CODES.FROYO)
				{
					if(searchInput.getVisibility()!=View.VISIBLE)
					{
						searchInput.setVisibility(View.VISIBLE);
					}
					else
					{
						searchInput.setVisibility(View.GONE);
					}
				}
				break;
			case R.id.sortbynotinstalled:
			{
				// Each sort item sets the comparator, re-sorts if a list exists, checks itself and
				// commits its code synchronously. The next reload's applySortOrder then uses the
				// same order.
				sorter = new InstalledLastComparator();
				applySorter(sorter);
				item.setChecked(true);
				prefs.edit().putInt("sortby2", 8).commit();
			}
			break;
			case R.id.sortbyinstalled:
			{
				sorter = new InstalledFirstComparator();
				applySorter(sorter);
				item.setChecked(true);
				prefs.edit().putInt("sortby2", 7).commit();
			}
			break;
			case R.id.sortbyname:
			{
				sorter = new NameAscComparator();
				applySorter(sorter);
				item.setChecked(true);
				prefs.edit().putInt("sortby2", 1).commit();
			}
			break;
			case R.id.sortbynamed:
			{
				sorter = new NameDescComparator();
				applySorter(sorter);
				item.setChecked(true);
				prefs.edit().putInt("sortby2", 5).commit();
			}
			break;
			case R.id.sortbystatus:
			{
				sorter = new SizeDescComparator();
				applySorter(sorter);
				item.setChecked(true);
				prefs.edit().putInt("sortby2", 2).commit();
			}
			break;
			case R.id.sortbystatusd:
			{
				sorter = new SizeAscComparator();
				applySorter(sorter);
				item.setChecked(true);
				prefs.edit().putInt("sortby2", 6).commit();
			}
			break;
			case R.id.sortbyinstalltime:
			{
				sorter = new InstallTimeDescComparator();
				applySorter(sorter);
				item.setChecked(true);
				prefs.edit().putInt("sortby2", 3).commit();
			}
			break;
			case R.id.sortbyinstalltimed:
			{
				sorter = new InstallTimeAscComparator();
				applySorter(sorter);
				item.setChecked(true);
				prefs.edit().putInt("sortby2", 4).commit();
			}
			break;
			case R.id.reload:
			{
				reloadList();
			}
			break;
			default:
				// Unhandled items return false, so another handler can take them.
				return false;
		}
		return true;
	}

	private void applySorter(Comparator sorter) {
		// Before the first list arrives there is nothing to sort; the saved order applies then.
		if(adapter!=null)
			adapter.sortBy(sorter);
	}

	private void applySortOrder()
	{
		Comparator<AppEntry> sorter;
		// A missing or unknown code falls back to 8, backed-up entries last. The adapter must
		// already be set, and every caller creates it first.
		switch (activity.getPreferences(Context.MODE_PRIVATE).getInt("sortby2", 8))
		{
			case 1 :sorter = new NameAscComparator();break;
			case 2 : sorter = new SizeDescComparator();break;
			case 3 :sorter = new InstallTimeDescComparator();break;
			case 4 :sorter = new InstallTimeAscComparator();break;
			case 5 :sorter = new NameDescComparator();break;
			case 6 :sorter = new SizeAscComparator();break;
			case 7 :sorter = new InstalledFirstComparator();break;
			case 8 :sorter = new InstalledLastComparator();break;
			default:
				sorter = new InstalledLastComparator();
		}
		adapter.sortBy(sorter);
	}

	/**
	 * Case-insensitive label order from A to Z; NameDescComparator negates the same comparison.
	 */
	private final class NameAscComparator implements Comparator<AppEntry>
	{

		@Override
		public int compare(AppEntry o1, AppEntry o2)
		{
			return o1.getLabel().compareToIgnoreCase(o2.getLabel());
		}
	}
	private final class NameDescComparator implements Comparator<AppEntry>
	{

		@Override
		public int compare(AppEntry o1, AppEntry o2)
		{
			return -o1.getLabel().compareToIgnoreCase(o2.getLabel());
		}
	}
	/**
	 * Sorts smaller sizes first. For sizes 20 and 10, s1 > s2 sets result to -1 and the negation
	 * returns 1, placing the 20 entry after the 10 entry. A null entry throws ClassCastException.
	 */
	private final class SizeDescComparator implements Comparator<AppEntry>
	{
		@Override
		public int compare(AppEntry a1, AppEntry a2)
		{
			AppEntry app1 = null;
			AppEntry app2 = null;
			int result = 0;
			if(a1 != null && a2 != null)
			{
				app1 = a1;
				app2 = a2;
			}
			else
			{
				throw new ClassCastException();
			}

			final double s1 = app1.getSizeBytes();
			final double s2 = app2.getSizeBytes();

			if(s1 > s2)
			{
				result = -1;
			}
			else
				if(s1 == s2)
				{
					result = 0;
				}
				else
					if(s1 < s2)
					{
						result = 1;
					}
			return -result;
		}
	}

	/**
	 * Returns the comparison without negation, so larger sizes come first. Sizes 20 and 10 give
	 * -1, placing the 20 entry first. A null entry throws.
	 */
	private final class SizeAscComparator implements Comparator<AppEntry>
	{
		@Override
		public int compare(AppEntry a1, AppEntry a2)
		{
			AppEntry app1 = null;
			AppEntry app2 = null;
			int result = 0;
			if(a1 != null && a2 != null)
			{
				app1 = a1;
				app2 = a2;
			}
			else
			{
				throw new ClassCastException();
			}

			final double s1 = app1.getSizeBytes();
			final double s2 = app2.getSizeBytes();

			if(s1 > s2)
			{
				result = -1;
			}
			else
				if(s1 == s2)
				{
					result = 0;
				}
				else
					if(s1 < s2)
					{
						result = 1;
					}
			return result;
		}
	}

	/**
	 * Entries whose isBackedUp is true sort before the rest, and ties are broken by
	 * case-insensitive label. A null entry or label makes the pair compare equal.
	 */
	private final class InstalledFirstComparator implements Comparator<AppEntry>
	{
		@Override
		public int compare(AppEntry a1, AppEntry a2)
		{
			int result = 0;
			if(a1 != null && a2 != null)
			{
				final boolean installed1 = a1.isBackedUp();
				final boolean installed2 = a2.isBackedUp();
				if(installed1 == installed2)
				{
					if(a1.getLabel()!= null && a2.getLabel()!= null)
						result = a1.getLabel().compareToIgnoreCase(a2.getLabel());
				}
				else
				{
					result = installed1 ? -1 : 1;
				}
			}
			return result;
		}
	}

	/**
	 * Mirror of InstalledFirstComparator: backed-up entries go last, ties are ordered by label,
	 * and nulls compare equal.
	 */
	private final class InstalledLastComparator implements Comparator<AppEntry>
	{
		@Override
		public int compare(AppEntry a1, AppEntry a2)
		{
			int result = 0;
			if(a1 != null && a2 != null)
			{
				final boolean installed1 = a1.isBackedUp();
				final boolean installed2 = a2.isBackedUp();
				if(installed1 == installed2)
				{
					if(a1.getLabel()!=null && a2.getLabel()!=null)
					{
						result = a1.getLabel().compareToIgnoreCase(a2.getLabel());
					}
				}
				else
				{
					result = installed1 ? 1 : -1;
				}
			}
			return result;
		}
	}

	/**
	 * The negated timestamp comparison puts older timestamps first. For times 100 and 200, result
	 * is 1 and -1 is returned, so the 100 entry comes first.
	 */
	private final class InstallTimeDescComparator implements Comparator<AppEntry>
	{
		@Override
		public int compare(AppEntry entry1, AppEntry entry2)
		{
			int result = 0;
			final long time1 = entry1.getTimestamp();
			final long time2 = entry2.getTimestamp();

			if(time1 > time2)
			{
				result = -1;
			}
			else
				if(time1 == time2)
				{
					result = 0;
				}
				else
					if(time1 < time2)
					{
						result = 1;
					}
			return -result;
		}
	}

	/**
	 * Not negated, so newer timestamps come first. For times 100 and 200 it returns 1, placing the
	 * 200 entry first.
	 */
	private final class InstallTimeAscComparator implements Comparator<AppEntry>
	{
		@Override
		public int compare(AppEntry entry1, AppEntry entry2)
		{
			int result = 0;
			final long time1 = entry1.getTimestamp();
			final long time2 = entry2.getTimestamp();

			if(time1 > time2)
			{
				result = -1;
			}
			else
				if(time1 == time2)
				{
					result = 0;
				}
				else
					if(time1 < time2)
					{
						result = 1;
					}
			return result;
		}
	}

	@Override
	public void onClick(View v)
	{
		// Restore starts one install intent per selected entry, in list order. With nothing
		// selected, or no adapter yet, it only shows a toast.
		if(v == backupButton)
		{
			final int count=adapter!=null?adapter.countChecked():0;
			if(count==0)
				Toast.makeText(activity, "select app first!", Toast.LENGTH_SHORT).show();
			else
				for(AppEntry entry : adapter.getItems())
				{
					if(entry.isSelected())
					{
						final Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(new File(entry.getApkPath())),
								"application/vnd.android.package-archive");
						startActivity(intent);
					}
				}
		}
		else
			if(v == deleteButton)
			{
				final int count = adapter!=null?adapter.countChecked():0;
				if(count==0)
					Toast.makeText(activity, "select app first!", Toast.LENGTH_SHORT).show();
				else
					confirmDelete();
			}
			else if(v==warningText)
			{
				// Explains the no-removable-storage warning. The callback's positive handler is
				// empty, so OK adds nothing beyond the dialog's own handling.
				MaterialDialog dialog = new MaterialDialog.Builder(activity)
						.title("No Removable Storage Mounted")
						.content("There is no removable storage mounted like memory card on your phone, so you will all your backup apps after Factory reset or Switching to a new phone\n\nSOLUTION\n\nIf you are switching to new phone or factory reset,please insert a sdcard or removable storage or attach your phone to pc and copy Appbackup_restore folder and then copy backto the new phone directory")
						.positiveText("OK")
						.callback(new NoStorageCallback(this))
						.build();
				dialog.setCancelable(true);
				dialog.show();

			}
			else if(v==checkButton)
			{
				if(adapter!=null)
				{
					// The tag cycles from 0 to 1 to 2 and back to 0. The three steps are checkAll,
					// checkAllUnchecked and uncheckAll, and each swaps the icon, choosing the dark
					// or light version by the current theme.
					if(checkButton.getTag().equals(0))
					{
						checkButton.setTag(1);
						checkButton.setImageResource(R.drawable.btn_check_on_disable_holo_light);
						adapter.checkAll();
					}
					else if(checkButton.getTag().equals(1))
					{
						checkButton.setTag(2);
						if(MainActivity.isDarkTheme())
							checkButton.setImageResource(R.drawable.btn_check_on_holo_dark);
						else
							checkButton.setImageResource(R.drawable.btn_check_on_holo_light);
						adapter.checkAllUnchecked();
					}
					else
					{
						checkButton.setTag(0);
						if(MainActivity.isDarkTheme())
							checkButton.setImageResource(R.drawable.btn_check_off_holo_dark);
						else
							checkButton.setImageResource(R.drawable.btn_check_off_holo_light);
						adapter.uncheckAll();
					}
				}
			}
	}

	private void confirmDelete()
	{

		MaterialDialog dialog = new MaterialDialog.Builder(activity)
				.title("Delete Apps")
				.content("Are You sure u want to Delete selected apps From Backup?")
				.positiveText("Yes")
				.negativeText("No")
				.callback(new MaterialDialog.ButtonCallback()
				{
			@Override
			public void onPositive(MaterialDialog dialog)
			{
				if(adapter!=null)
				{
					// The adapter's list is sorted, and may be filtered, apart from AppBackup's
					// selected list, so each entry is removed from both by identity.
					int c = adapter.getCount();
					for(int i=0; i<c; i++)
					{
						final AppEntry entry = adapter.getItemAt(i);
						if(entry.isSelected())
						{
							final File file = new File(entry.getApkPath());
							// A missing file or a failed delete leaves the entry selected and in
							// the list.
							if(file.exists())
							{
								if(file.delete())
								{
									final Intent intent = new Intent(".FILE_DELETE");
									intent.putExtra("pkgname", entry.getPackageName());
									activity.sendBroadcast(intent);
									AppBackup.deselectApp(entry);
									adapter.removeItem(entry);
									// the list shrank, so stay on the same index
									c--;
									// Take entries A (selected) and B, so c starts at 2. Removing
									// A at i 0 makes c 1 and i -1, so the next pass checks B at
									// index 0.
									i--;
								}
							}
						}
					}
					// Runs once after the loop, for all removals. The action mode then follows
					// the selection, as for a tap, so it closes when nothing is left selected.
					adapter.notifyDataSetChanged();
					onSelectionChanged();
				}
			}

			@Override
			public void onNegative(MaterialDialog dialog)
			{
			}
		}).build();
		dialog.setCancelable(true);
		dialog.show();
	}
	private void updateStorageInfo()
	{
		// Figures come from the internal data partition, not external storage. The used percentage
		// is (total - available) * 100 / total in long arithmetic: 16 GB total with 4 GB free
		// gives 12 * 100 / 16 = 75.
		final StatFs storage = new StatFs(Environment.getDataDirectory().getPath());
		final long blocks = storage.getBlockCount();
		final long size = storage.getBlockSize();
		final long avail = storage.getAvailableBlocks();
		final long totalSpace = blocks * size;
		final long availableSpace = avail * size;
		totalSize.setText(Formatter.formatFileSize(activity, totalSpace));

		availableSize.setText(Formatter.formatFileSize(activity, availableSpace));
		final long percent = (totalSpace - availableSpace) * 100 / totalSpace;
		Log.e("new", "progress " + percent);
		storageProgress.setProgress(0);
		storageProgress.setMax(100);
		storageProgress.setProgress((int) percent);
		storageProgress.invalidate();
	}
	/**
	 * Action mode with delete and share items, again using string resource ids as item ids. Ending
	 * the mode unchecks every entry and clears the actionMode field, which lets
	 * updateSelectionMode start a fresh mode later.
	 */
	private final class SelectionActionCallback implements ActionMode.Callback
	{
		@Override
		public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu)
		{
			final MenuItem deleteItem = menu.add(0, R.string.delete, 0, R.string.delete);
			deleteItem.setIcon(R.drawable.delete);
			final MenuItem shareItem = menu.add(0, R.string.share, 1, R.string.share);
			shareItem.setIcon(R.drawable.abc_ic_menu_share_mtrl_alpha);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu)
		{
			// Nothing changes per show, so false reports the menu as not updated.
			return false;
		}

		@Override
		public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item)
		{
			// Finishing the mode clears the selection, so it comes after the share. Delete keeps
			// the selection for its confirm dialog.
			switch (item.getItemId())
			{
				case R.string.delete:
					deleteSelected();
					break;
				case R.string.share:
					shareSelected();
					finishSelection();
					break;
				default:
					return false;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(android.support.v7.view.ActionMode mode)
		{
			if(adapter!=null)
				adapter.uncheckAll();
			if(actionMode!=null)
				actionMode.setTitle("0 selected");
			// The field is cleared only when it holds this mode, so a newer mode stored there is
			// kept.
			if(mode == actionMode)
			{
				actionMode = null;
			}
		}
	}
}
