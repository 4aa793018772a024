/*
 * Static holder for one shared Log. ServiceWrapper sets it through setLog. Any info, debug or
 * error call made while it is null is dropped silently.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.util.Log;

/**
 * The transfer service's log: writes to the SDK's Log once ServiceWrapper has set it.
 */
final class Logging {

    /**
     * The field is volatile so that a Log set on one thread is seen by callers on other threads.
     */
    private static volatile Log log;

    private Logging() {
    }

    static void setLog(Log value) {
        log = value;
    }

    static void info(String tag, String message) {
        // The field is read into a local once, so the null check and the call use the same Log
        // even if setLog runs in between.
        Log current = log;
        if (current != null) {
            current.i(tag, message);
        }
    }

    static void debug(String tag, String message) {
        Log current = log;
        if (current != null) {
            current.debug(tag, message);
        }
    }

    static void error(String tag, String message, Exception e) {
        Log current = log;
        if (current != null) {
            current.error(tag, message, e);
        }
    }
}
