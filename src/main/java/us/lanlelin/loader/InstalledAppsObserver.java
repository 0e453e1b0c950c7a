/*
 * Listens for packages being added, removed or changed and asks the app list loader to reload. The
 * constructor registers the receiver on the loader's context, so building the object is enough to
 * start listening.
 */
package us.lanlelin.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Tells the loader to reload its data when an application change is detected.
 */
public class InstalledAppsObserver extends BroadcastReceiver {

    private AppListLoader loader;

    public InstalledAppsObserver(AppListLoader loader) {
        this.loader = loader;
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: URI as data, and a filter with no data scheme would
        // not match them.
        filter.addDataScheme("package");
        loader.getContext().registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("ADP_InstalledAppsObserver", "+++ The observer has detected an application change! Notifying Loader... +++");

        // Each matching broadcast calls onContentChanged on the loader passed to the constructor.
        loader.onContentChanged();

    }

}
