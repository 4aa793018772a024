package com.vallevel.tools.systrace;

import android.util.Log;

import com.vallevel.app.CoreConfig;

/**
 * Trace of the SQL queries the SDK runs, written when CoreConfig.TRACE_SQL is on.
 */
public class SqlTools
{
    public static void trace(String tag, String message, String callStack)
    {
        Log.v(CoreConfig.LOG_TAG, tag + message + callStack);
    }
}
