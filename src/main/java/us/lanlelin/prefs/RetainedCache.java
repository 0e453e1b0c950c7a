/*
 * Keeps app icons at two levels: an in-memory LruCache of drawables, sized in kilobytes, and a
 * DiskLruCache of PNG files in a folder under the app's cache directory. findOrCreateCache finds,
 * or adds, a retained headless fragment on the given FragmentManager and stores the cache in it,
 * so all callers of one manager share one instance, even across activity recreation. The disk
 * level does not exist until initDiskCache opens it, and closeCache and clearCache drop it; every
 * disk method returns quietly while it is null. Disk access is synchronized on the cache, while
 * the memory level relies on LruCache's own locking.
 */
package us.lanlelin.prefs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The icon cache: bitmaps in memory, and on disk in the app's cache folder, keyed by a hash of the
 * APK path. One cache lives across configuration changes in a retained, headless fragment.
 */
public final class RetainedCache {

	private static final String TAG = "RetainedCache";
	/**
	 * 10 MB is the most the disk cache keeps before DiskLruCache evicts its least recently used
	 * entries.
	 */
	private static final int DISK_CACHE_SIZE = 10 * 1024 * 1024;

	public static final class CacheConfig {
		final File diskCacheDir;
		/**
		 * Zero until apply is called; the constructor still gives the memory cache a capacity of
		 * at least 1.
		 */
		int memCacheSize;

		public CacheConfig(Context context, String uniqueName) {
			diskCacheDir = new File(context.getCacheDir(), uniqueName);
		}

		/** Gives the memory cache an eighth of the heap, in kilobytes. */
		public final void apply() {
			// maxMemory is in bytes; a 64 MB heap gives 67108864 / 1024 / 8 = 8192 KB.
			memCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		}
	}

	/** Holds the cache while its activity is recreated. */
	public static final class RetainFragment extends Fragment {
		RetainedCache cache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Keeps this fragment, and with it the cache, alive through activity recreation
			// instead of destroying it.
			setRetainInstance(true);
			// Once the fragment is created its transaction has run and findFragmentByTag can see
			// it, so the pending entry is no longer needed.
			PENDING.remove(getFragmentManager());
		}
	}

	/** Fragments added but not yet committed, which findFragmentByTag cannot see yet. */
	private static final Map<FragmentManager, RetainFragment> PENDING =
			new WeakHashMap<FragmentManager, RetainFragment>();

	private final CacheConfig config;
	private final LruCache<String, BitmapDrawable> memCache;
	private DiskLruCache diskCache;

	private RetainedCache(CacheConfig config) {
		this.config = config;
		// Both the capacity and sizeOf count kilobytes; Math.max keeps the capacity positive,
		// since LruCache rejects a maximum of zero.
		memCache = new LruCache<String, BitmapDrawable>(Math.max(1, config.memCacheSize)) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				Bitmap bitmap = value.getBitmap();
				// A 4 by 4 ARGB_8888 bitmap has 64 bytes, which rounds down to 0 KB; it is counted
				// as 1 so that every entry takes up room.
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	public static RetainedCache findOrCreateCache(FragmentManager fragmentManager, CacheConfig config) {
		// A committed fragment is found by its tag, but one whose commit has not run yet is only
		// in PENDING, so two calls in the same frame still share one fragment.
		RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
		if (fragment == null) {
			fragment = PENDING.get(fragmentManager);
		}
		if (fragment == null) {
			fragment = new RetainFragment();
			PENDING.put(fragmentManager, fragment);
			// commitAllowingStateLoss also works after the state has been saved; the transaction
			// runs later, not during this call.
			fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
		}
		// A fragment kept through recreation already has its cache, so config is used only when
		// the first cache is made.
		if (fragment.cache == null) {
			fragment.cache = new RetainedCache(config);
		}
		return fragment.cache;
	}

	public final BitmapDrawable getBitmapFromMemCache(String path) {
		return memCache.get(path);
	}

	public final synchronized Bitmap getBitmapFromDiskCache(String path) {
		if (diskCache == null) {
			return null;
		}
		try {
			// The path is hashed because DiskLruCache keys must be short and use a limited set of
			// characters; index 0 is the only value, since the cache opens with one value per
			// entry.
			DiskLruCache.Snapshot snapshot = diskCache.get(key(path));
			if (snapshot == null) {
				return null;
			}
			InputStream in = snapshot.getInputStream(0);
			try {
				// decodeStream gives null for data that is not an image; the snapshot is closed
				// either way.
				return BitmapFactory.decodeStream(in);
			} finally {
				snapshot.close();
			}
		} catch (IOException e) {
			// A read error counts as a miss.
			return null;
		}
	}

	public final void addBitmapToCache(String path, BitmapDrawable drawable) {
		// The memory level is written even while the disk cache is closed.
		memCache.put(path, drawable);
		synchronized (this) {
			if (diskCache == null) {
				return;
			}
			try {
				String key = key(path);
				// An existing disk entry is left as it is, so the first icon stored for a path
				// stays on disk.
				if (diskCache.get(key) == null) {
					// edit returns null while another edit of the same key is in progress, and
					// then the write is skipped.
					DiskLruCache.Editor editor = diskCache.edit(key);
					if (editor != null) {
						OutputStream out = editor.newOutputStream(0);
						// PNG ignores the quality argument and keeps the bitmap lossless, alpha
						// included.
						drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
						// get cannot see the entry until this commit.
						editor.commit();
					}
				}
			} catch (IOException e) {
			}
		}
	}

	public final synchronized void initDiskCache() {
		if (diskCache == null || diskCache.isClosed()) {
			try {
				// App version 1 and one value per entry; opening with a different version number
				// clears the stored entries.
				diskCache = DiskLruCache.open(config.diskCacheDir, 1, 1, DISK_CACHE_SIZE);
			} catch (IOException e) {
				// If the cache cannot open, the disk level stays off and every disk lookup misses.
				diskCache = null;
			}
		}
	}

	/** Empties both caches; the disk cache opens again empty. */
	public final synchronized void clearCache() {
		memCache.evictAll();
		if (diskCache != null) {
			try {
				// delete closes the cache and removes the files in its folder.
				diskCache.delete();
			} catch (IOException e) {
			}
			diskCache = null;
			// Reopens on the now empty folder; a disk cache that was already null stays closed.
			initDiskCache();
		}
	}

	public final synchronized void flushCache() {
		if (diskCache != null) {
			try {
				// Writes the journal so that committed entries survive if the process dies.
				diskCache.flush();
			} catch (IOException e) {
			}
		}
	}

	public final synchronized void closeCache() {
		if (diskCache != null) {
			try {
				diskCache.close();
			} catch (IOException e) {
			}
			// Set to null so that the other methods skip the disk and initDiskCache will open it
			// again.
			diskCache = null;
		}
	}

	/** The MD5 of the path in hex, which the disk cache takes as a key. */
	private static String key(String path) {
		try {
			// getBytes uses the platform charset, which is UTF-8 on Android.
			byte[] digest = MessageDigest.getInstance("MD5").digest(path.getBytes());
			// %032x pads the 128-bit digest to 32 hex digits; a digest that starts with a zero
			// byte would otherwise give fewer.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Masking the sign bit keeps the key to digits only, since a negative hash would add a
			// minus sign.
			return String.valueOf(path.hashCode() & 0x7fffffff);
		}
	}
}
