/*
 * Loads the installed apps off the main thread and keeps the last list, so a restarted loader
 * hands it back at once. loadInBackground first lets StoragePaths pick the backup folder, then
 * asks AppBackup for the apps, with system apps included when the preference says so.
 * onStartLoading delivers any kept list and creates both observers on the first start. It forces a
 * load when there is no list or a change was flagged. onReset drops the list and unregisters both
 * observers.
 */
package us.lanlelin.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

import us.lanlelin.prefs.AppPreferences;
import us.renmeto.appbackup.AppBackup;
import us.renmeto.appbackup.AppEntry;
import us.renmeto.appbackup.StoragePaths;

/**
 * Loads the installed apps, and again whenever its observers report a package or locale change.
 */
public class AppListLoader extends AsyncTaskLoader<List<AppEntry>> {

	private List<AppEntry> apps;
	private InstalledAppsObserver appsObserver;
	private SystemLocaleObserver localeObserver;

	public AppListLoader(Context context) {
		super(context);
	}

	@Override
	public List<AppEntry> loadInBackground() {
		StoragePaths.useRemovableStorage();
		return AppBackup.loadInstalledApps(AppPreferences.shouldShowSystemApps(), getContext());
	}

	@Override
	public void deliverResult(List<AppEntry> data) {
		// A result that comes in after a reset is dropped, so a reset loader never holds a list
		// again.
		if (isReset()) {
			return;
		}
		apps = data;
		// A stopped loader still keeps the list; it is handed over on the next start.
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (apps != null) {
			deliverResult(apps);
		}
		if (appsObserver == null) {
			appsObserver = new InstalledAppsObserver(this);
		}
		if (localeObserver == null) {
			localeObserver = new SystemLocaleObserver(this);
		}
		// takeContentChanged also clears the flag that onContentChanged set, so one change causes
		// exactly one reload.
		if (takeContentChanged() || apps == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		onStopLoading();
		// Cleared so that the next start loads afresh instead of delivering the old list.
		apps = null;
		if (appsObserver != null) {
			getContext().unregisterReceiver(appsObserver);
			appsObserver = null;
		}
		if (localeObserver != null) {
			getContext().unregisterReceiver(localeObserver);
			localeObserver = null;
		}
	}
}
