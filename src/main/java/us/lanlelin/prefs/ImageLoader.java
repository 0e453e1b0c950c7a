/*
 * Loads app icons from archive files into ImageViews, trying a memory cache, then a disk cache,
 * then the package manager. loadImage puts a placeholder AsyncDrawable holding a weak link to its
 * BitmapWorkerTask into the view. A later request for the same view can then find, keep or cancel
 * the running task, and a finished task shows its result only if it is still the view's task.
 * setPaused and pauseLock hold workers back before loading, and ControlTask runs the cache
 * lifecycle methods by number. Calling loadDefaultIcon first gives the placeholder a bitmap;
 * without initCache the loader works uncached.
 */
package us.lanlelin.prefs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import us.renmeto.appbackup.R;

public abstract class ImageLoader {

	private static final class AsyncDrawable extends BitmapDrawable {
		/**
		 * Weak, so the placeholder does not keep a finished or abandoned task alive.
		 */
		private final WeakReference<BitmapWorkerTask> taskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
			super(res, bitmap);
			taskReference = new WeakReference<ImageLoader.BitmapWorkerTask>(task);
		}

		public final BitmapWorkerTask getBitmapWorkerTask() {
			return taskReference.get();
		}
	}

	private final class BitmapWorkerTask extends AsyncLoadTask {
		/**
		 * Weak, so a pending task does not hold on to a view that has gone.
		 */
		private final WeakReference<ImageView> imageViewReference;
		private String path;

		public BitmapWorkerTask(String path, ImageView imageView) {
			this.path = path;
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected final Object doInBackground(Object... params) {
			return loadBitmap();
		}

		@Override
		protected final void onPostExecute(Object value) {
			BitmapDrawable result = (BitmapDrawable) value;

			// A cancelled task or a loader told to exit early discards its bitmap.
			if (isCancelled() || exitTasksEarly) {
				result = null;
			}

			final ImageView imageView = getImageView();

			if (result != null && imageView != null) {
				if (crossFade) {
					// Fades from transparent to the icon over 200 ms, with the default icon as the
					// view's background during the fade.
					final TransitionDrawable td = new TransitionDrawable(new Drawable[] { new ColorDrawable(Color.TRANSPARENT), result });
					boolean jellyBeanOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
					if (jellyBeanOrAbove) {
						imageView.setBackground(new BitmapDrawable(resources, defaultIcon));
					} else {
						imageView.setBackgroundDrawable(new BitmapDrawable(resources, defaultIcon));
					}
					imageView.setImageDrawable(td);
					td.startTransition(200);
				} else {
					imageView.setImageDrawable(result);
					// Clears any background left by an earlier cross-fade.
					imageView.setBackgroundDrawable(null);
				}
			}
		}

		@Override
		protected final void onCancelled(Object value) {
			super.onCancelled(value);

			synchronized (pauseLock) {
				// Wakes workers waiting in loadBitmap so a cancelled one sees isCancelled and
				// leaves its wait loop.
				pauseLock.notifyAll();
			}
		}

		private ImageView getImageView() {
			final ImageView imageView = imageViewReference.get();
			final BitmapWorkerTask bitmapWorkerTask = getTask(imageView);

			// Only the task the view still points to may use it; if the view now shows another
			// task's placeholder, this returns null and the result is dropped.
			if (this == bitmapWorkerTask) {
				return imageView;
			}

			return null;
		}

		private BitmapDrawable loadBitmap() {
			synchronized (pauseLock) {
				// A loop, since wake-ups come from both resume and cancellation; it ends once
				// unpaused or cancelled.
				while (paused && !isCancelled()) {
					try {
						pauseLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			Bitmap bitmap = null;
			final BitmapDrawable drawable;

			// Each stage re-checks cancellation and whether the view still wants this task, so
			// work is skipped for views that have moved on.
			if (cache != null && !isCancelled() && getImageView() != null && !exitTasksEarly) {
				bitmap = cache.getBitmapFromDiskCache(path);
			}

			if (bitmap == null && !isCancelled() && getImageView() != null && !exitTasksEarly) {

				// A file at path that is not a readable package gives null, and so no bitmap.
				packageInfo = packageManager.getPackageArchiveInfo(path, 0);

				if (packageInfo != null) {

					// point the application info at the archive so its icon can be loaded
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

						packageInfo.applicationInfo.sourceDir = path;
						packageInfo.applicationInfo.publicSourceDir = path;

					}

					// Any exception or OutOfMemoryError while loading or drawing the icon leaves
					// bitmap null, so the view keeps its placeholder.
					try {
						Drawable icon = packageInfo.applicationInfo.loadIcon(packageManager);

						if (icon instanceof BitmapDrawable) {
							bitmap = ((BitmapDrawable) icon).getBitmap();
						} else {
							// Icons that are not bitmaps are drawn onto a new bitmap of their own
							// intrinsic size.
							bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.RGB_565);
							Canvas canvas = new Canvas(bitmap);
							icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
							icon.draw(canvas);
						}

					} catch (Exception e) {

					} catch (OutOfMemoryError e) {

					}
				}

			}

			if (bitmap != null) {
				// Below Honeycomb the drawable is a RecyclingBitmapDrawable, which can recycle its
				// bitmap once no view uses it.
				if (DeviceHelper.isHoneycombOrAbove()) {
					drawable = new BitmapDrawable(resources, bitmap);
				} else {
					drawable = new RecyclingBitmapDrawable(resources, bitmap);
				}

				if (cache != null) {
					// Keyed by the archive path, the same key loadImage and the disk lookup use.
					cache.addBitmapToCache(path, drawable);
				}
			} else {
				drawable = null;
			}

			return drawable;
		}
	}

	protected final class ControlTask extends AsyncLoadTask {

		@Override
		protected final Object doInBackground(Object... params) {

			// Codes: 0 pause, 1 resume, 2 stop, 3 destroy; any other value does nothing.
			switch ((Integer) params[0]) {
				case 0:
					onPause();
					break;
				case 1:
					onResume();
					break;
				case 2:
					onStop();
					break;
				case 3:
					onDestroy();
					break;
			}

			return null;
		}

	}
	private boolean crossFade = false;
	private boolean exitTasksEarly = false;
	PackageManager packageManager;
	PackageInfo packageInfo;

	protected Resources resources;

	private RetainedCache cache;

	private Bitmap defaultIcon;

	private RetainedCache.CacheConfig cacheConfig;

	protected boolean paused = false;

	private final Object pauseLock = new Object();

	protected ImageLoader(Context context) {
		resources = context.getResources();
		packageManager = context.getPackageManager();
	}

	public final void loadImage(String path, ImageView imageView) {

		// A null path leaves the view unchanged.
		if (path == null) {
			return;
		}

		BitmapDrawable value = null;

		if (cache != null) {
			value = cache.getBitmapFromMemCache(path);
		}

		if (value != null) {
			// A memory hit is shown at once, with no task.
			imageView.setImageDrawable(value);
		} else {
			// cancel a running task for another path; skip if this path is already loading
			final BitmapWorkerTask bitmapWorkerTask = getTask(imageView);
			boolean startNewTask = true;

			if (bitmapWorkerTask != null) {
				final String bitmapPath = bitmapWorkerTask.path;
				// A different path means the view was reused, so the old task is cancelled; the
				// same path keeps the running task.
				if (bitmapPath == null || !bitmapPath.equals(path)) {
					bitmapWorkerTask.cancel();
				} else {
					startNewTask = false;
				}
			}

			if (startNewTask) {
				final BitmapWorkerTask task = new BitmapWorkerTask(path, imageView);
				// The placeholder links the view to the task before it runs, so getTask and
				// getImageView can find it.
				final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, defaultIcon, task);
				imageView.setImageDrawable(asyncDrawable);

				task.executeOnExecutor(AsyncLoadTask.TASK_EXECUTOR, new Void[0]);
			}
		}
	}

	public final void loadDefaultIcon() {
		defaultIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher);
	}

	public final void initCache(FragmentManager fragmentManager, RetainedCache.CacheConfig config) {
		cacheConfig = config;
		cache = RetainedCache.findOrCreateCache(fragmentManager, cacheConfig);

		final ControlTask task = new ControlTask();
		// Code 1 makes ControlTask call onResume, which opens the disk cache.
		task.execute(1);
	}

	private static BitmapWorkerTask getTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}

		return null;
	}

	public final void setPaused(boolean pausing) {

		synchronized (pauseLock) {
			// Pausing only sets the flag, which workers check before loading; unpausing also wakes
			// every waiting worker.
			paused = pausing;

			if (!paused) {
				pauseLock.notifyAll();
			}
		}

	}

	protected void onResume() {
		if (cache != null) {
			cache.initDiskCache();
		}
	}

	protected void onPause() {
		if (cache != null) {
			cache.clearCache();
		}
	}

	protected void onStop() {
		if (cache != null) {
			cache.flushCache();
		}
	}

	protected void onDestroy() {
		if (cache != null) {
			cache.closeCache();
			// Set to null so later loads run uncached and later lifecycle calls do nothing.
			cache = null;
		}
	}

}
