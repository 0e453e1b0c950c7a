/*
 * An ImageLoader for the icons of backed-up APKs, built from the context it is given.
 */
package us.lanlelin.prefs;

import android.content.Context;

/**
 * Loads the icons of the APKs listed by the fragments.
 */
public final class BackupLoader extends ImageLoader {

	/**
	 * iconSize is the icon's size in pixels; the row's ImageView scales each icon to it.
	 */
	public BackupLoader(Context context, int iconSize) {
		super(context);
	}
}
