package us.renmeto.appbackup;

import android.view.View;

/**
 * Callback for list screens. onItemClick2 passes the clicked view with its AppEntry and index.
 */
public  interface  BackupListener {
	public abstract void onSelectionChanged();
	public abstract void onItemClick2(View view, AppEntry item,int index);
}
