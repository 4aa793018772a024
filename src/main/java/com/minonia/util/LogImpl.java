/*
 * Every level method passes its android.util.Log priority to write. Output happens only while
 * enabled, which starts false, and logcatEnabled, which starts true, are both set. The flags are
 * volatile, so a setter called on any thread takes effect with the next message on every thread.
 */
package com.minonia.util;

/**
 * The Log that writes to logcat (android.util.Log). Logs nothing until it is enabled.
 */
public class LogImpl implements Log {

    private volatile boolean enabled;
    private volatile boolean logcatEnabled = true;

    @Override
    public void verbose(String tag, String format, Object... args) {
        write(android.util.Log.VERBOSE, tag, format, null, args);
    }

    @Override
    public void debug(String tag, String format, Object... args) {
        write(android.util.Log.DEBUG, tag, format, null, args);
    }

    @Override
    public void debug(String tag, String format, Throwable t, Object... args) {
        write(android.util.Log.DEBUG, tag, format, t, args);
    }

    @Override
    public void i(String tag, String format, Object... args) {
        write(android.util.Log.INFO, tag, format, null, args);
    }

    @Override
    public void i(String tag, String format, Throwable t, Object... args) {
        write(android.util.Log.INFO, tag, format, t, args);
    }

    @Override
    public void warn(String tag, String format, Object... args) {
        write(android.util.Log.WARN, tag, format, null, args);
    }

    @Override
    public void warn(String tag, String format, Throwable t, Object... args) {
        write(android.util.Log.WARN, tag, format, t, args);
    }

    @Override
    public void error(String tag, String format, Object... args) {
        write(android.util.Log.ERROR, tag, format, null, args);
    }

    @Override
    public void error(String tag, String format, Throwable t, Object... args) {
        write(android.util.Log.ERROR, tag, format, t, args);
    }

    @Override
    public boolean isLoggingEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void setLogcatEnabled(boolean logcatEnabled) {
        this.logcatEnabled = logcatEnabled;
    }

    /** A message without arguments is taken as it is, so a '%' in it needs no escaping. */
    private void write(int priority, String tag, String format, Throwable t, Object... args) {
        if (enabled && logcatEnabled) {
            // With arguments, the format follows String.format rules, so "%d%% done" with 50
            // prints "50% done". Without arguments, "50% done" prints as written.
            String message = args.length == 0 ? format : String.format(format, args);
            // The stack trace follows the message after a newline, and both go in one println, so
            // they appear as one log entry at the same priority.
            android.util.Log.println(priority, tag, t == null ? message : message + '\n' + android.util.Log.getStackTraceString(t));
        }
    }
}
