package com.vallevel.app;

/**
 * Switches shared by the SDK's classes: the tag of their log lines, debug logging and the trace
 * of SQL queries.
 */
public class CoreConfig
{
    public static final String LOG_TAG = "VallevelSdk";

    public static boolean DEBUG = false;

    public static boolean TRACE_SQL = false;

    /**
     * Logging of the HTTP exchanges of the SDK's requests.
     */
    public static boolean HTTP_PACKETS_LOG = false;

    public static void setDebugLog(boolean debugLog)
    {
        DEBUG = debugLog;
    }

    public static void setHttpPacketsLog(boolean httpPacketsLog)
    {
        HTTP_PACKETS_LOG = httpPacketsLog;
    }
}
