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
}
