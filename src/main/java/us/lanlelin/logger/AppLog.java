/*
 * Static logging front end that forwards debug and error messages, with no throwable, to a single
 * process-wide listener set through setLogListener; messages are dropped while no listener is set.
 */
package us.lanlelin.logger;

import android.util.Log;

public final class AppLog {

    private static void dispatch (final int priority, final String tag, final String text) {

        if (listener != null) {
            listener.logMessage (priority, tag, text, null);
        }
    }

    public static void debug (final String tag, final String text) {

        dispatch(Log.DEBUG, tag, text);
    }

    public static void error (final String tag, final String text) {

        dispatch(Log.ERROR, tag, text);
    }

    public static void setLogListener (final LogListener logListener) {

        listener = logListener;
    }

    private static LogListener listener;
}
