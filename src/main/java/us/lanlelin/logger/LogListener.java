/*
 * Callback that receives each log message's priority, tag, text and optional throwable.
 */
package us.lanlelin.logger;

public interface LogListener {

    void logMessage (int priority, String tag, String msg, Throwable tr);
}
