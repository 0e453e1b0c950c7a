/*
 * Registers itself on the loader's context for locale change broadcasts and asks that loader to
 * reload on each one.
 */
package us.lanlelin.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Tells the loader to reload its data when a locale change is detected.
 */
public class SystemLocaleObserver extends BroadcastReceiver {

    private AppListLoader loader;

    public SystemLocaleObserver(AppListLoader loader) {
        this.loader = loader;
        loader.getContext().registerReceiver(this, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("ADP_SystemLocaleObserver", "+++ The observer has detected a locale change! Notifying Loader... +++");

        // A locale change can change the labels the loader shows, so the loader reloads.
        loader.onContentChanged();

    }

}
