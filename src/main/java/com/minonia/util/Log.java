package com.minonia.util;

/**
 * The app's and the SDK's logger. Messages are format strings (String.format) with their
 * arguments; a Throwable given after the format is logged with its stack trace.
 */
public interface Log {

    void verbose(String tag, String format, Object... args);

    void debug(String tag, String format, Object... args);

    void debug(String tag, String format, Throwable t, Object... args);

    void i(String tag, String format, Object... args);

    void i(String tag, String format, Throwable t, Object... args);

    void warn(String tag, String format, Object... args);

    void warn(String tag, String format, Throwable t, Object... args);

    void error(String tag, String format, Object... args);

    void error(String tag, String format, Throwable t, Object... args);

    boolean isLoggingEnabled();

    /** Turns all logging on or off. */
    void setEnabled(boolean enabled);

    /** Turns the output to logcat on or off. */
    void setLogcatEnabled(boolean logcatEnabled);
}
