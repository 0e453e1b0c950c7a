/*
 * A base for background tasks that take and return plain Objects, with a shared parallel executor
 * and a cancel that always interrupts a running task.
 */
package us.lanlelin.prefs;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * The background task of the image loader: Object params and result.
 */
public abstract class AsyncLoadTask extends AsyncTask<Object, Void, Object> {

	/** Icons load in parallel, apart from the serial executor that execute() uses. */
	public static final Executor TASK_EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

	/** Cancels the task and interrupts it if it is running. */
	public final boolean cancel() {
		return cancel(true);
	}
}
