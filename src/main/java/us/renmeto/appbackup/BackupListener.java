package us.renmeto.appbackup;

import android.view.View;

/**
 * Callback for list screens. onOptionButtonClick passes a row's option button with its AppEntry
 * and index.
 */
public  interface  BackupListener {
	public abstract void onSelectionChanged();
	public abstract void onOptionButtonClick(View view, AppEntry item,int index);
}
