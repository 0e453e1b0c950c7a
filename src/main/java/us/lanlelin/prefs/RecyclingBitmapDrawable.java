/*
 * Bitmap drawable that counts how many views show it and recycles its bitmap once that count
 * reaches zero, but only after it has been shown at least once.
 */
package us.lanlelin.prefs;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RecyclingBitmapDrawable extends BitmapDrawable {

    private int activeCount = 0;
    private int pendingCount = 0;
    private boolean canRecycle;

    public RecyclingBitmapDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }

    public final void setInUse(boolean inUse) {
        synchronized (this) {
            if (inUse) {
                activeCount++;
                // Only a bitmap that has been shown is freed, once no view shows it any more.
                canRecycle = true;
            } else {
                activeCount--;
            }
        }

        // Called after the first lock is released; recycleIfUnused takes the drawable's lock again
        // itself.
        recycleIfUnused();
    }

    private synchronized void recycleIfUnused() {
        // pendingCount must also be zero, and hasValidBitmap stops a second recycle of a bitmap
        // that is already recycled.
        if (activeCount <= 0 && pendingCount <= 0 && canRecycle && hasValidBitmap()) {
            Bitmap bitmap = getBitmap();
            bitmap.recycle();
        }
    }

    private synchronized boolean hasValidBitmap() {
        Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }

}
