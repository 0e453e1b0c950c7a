package us.lanlelin.logger;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

/**
 * A TextView that shows each log message as its own line and also passes it on to an optional
 * second listener.
 */
public class LogView extends TextView implements LogListener {

    public LogView (final Context context, final AttributeSet attrs) {

        super (context, attrs);
    }

    public LogView (final Context context, final AttributeSet attrs, final int defStyle) {

        super (context, attrs, defStyle);
    }

    @Override
    public final void logMessage (final int priority, final String tag, final String msg, final Throwable tr) {

        // Stays null for any priority outside Log's six levels, so that line gets no priority
        // column.
        String priorityString = null;

        // For the purposes of this View, we want to print the priority as readable text.
        switch (priority) {
            case Log.ASSERT:
                priorityString = "ASSERT";
                break;

            case Log.DEBUG:
                priorityString = "DEBUG";
                break;

            case Log.ERROR:
                priorityString = "ERROR";
                break;

            case Log.INFO:
                priorityString = "INFO";
                break;

            case Log.VERBOSE:
                priorityString = "VERBOSE";
                break;

            case Log.WARN:
                priorityString = "WARN";
                break;

            default:
                break;

        }

        // For the purposes of this View, we want to print the stack trace of the error.
        String exceptionString = null;

        // Only a non-null throwable adds a stack trace, and it becomes the last column.
        if (tr != null) {
            exceptionString = Log.getStackTraceString(tr);
        }

        // If/when there is a better way to format this, that would be nice.
        @SuppressWarnings("boxing")
        final StringBuilder builder = new StringBuilder();

        // Each non-null part is followed by a tab. For example, "ERROR", "Net", "timeout" with no
        // throwable gives "ERROR\tNet\ttimeout\t".
        appendPart(builder, priorityString, "\t");
        appendPart(builder, tag, "\t");
        appendPart(builder, msg, "\t");
        appendPart(builder, exceptionString, "\t");

        ((Activity) this.getContext()).runOnUiThread(new Thread(new Runnable() {

            // The host context must be an Activity, because runOnUiThread is reached through a
            // cast. The Thread is never started: runOnUiThread only calls its run(), so the append
            // happens on the UI thread.
            @Override public final void run() {
                // Each message begins with a newline, so the text never ends with a trailing empty
                // line.
                LogView.this.append("\n" + builder.toString());
            }
        }));

        // If there is someone listening, give them the message.
        if (this.listener != null) {
            // Forwarded with the original arguments, including the throwable itself.
            this.listener.logMessage (priority, tag, msg, tr);
        }
    }

    /**
     * A null part is skipped entirely. An empty part adds no separator, so an empty tag leaves no
     * extra tab.
     */
    private static StringBuilder appendPart (final StringBuilder builder, final String part,
                                             final String postfix) {

        if (part != null) {
            builder.append (part).append ((part.length() == 0) ? "" : postfix);
        }

        return builder;
    }

    LogListener listener;
}
