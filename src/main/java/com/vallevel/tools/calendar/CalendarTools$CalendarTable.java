/*
 * Holds the API level that every calendar table class reads at load time, and builds legacy
 * content URIs for levels below 14. Subclasses reach it only through the byte constructor, since
 * the no-argument one is private.
 */
package com.vallevel.tools.calendar;

import android.net.Uri;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.VersionTools;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

abstract class CalendarTools$CalendarTable {
    public static int apiLevel = VersionTools.getApiLevel();

    private CalendarTools$CalendarTable() {
    }

    CalendarTools$CalendarTable(byte ignored) {
        this();
    }

    protected static Uri buildUri(String a_table) {
        Uri uri = null;
        if (apiLevel < 8) {
            uri = Uri.parse("content://calendar/" + a_table);
        } else if (apiLevel < 14) {
            uri = Uri.parse("content://com.android.calendar/" + a_table);
        }
        if (CoreConfig.TRACE_SQL) {
            SqlTools.trace("CalendarTools - ", "getUri _uri" + uri + " uri=" + uri, StackTools.getCallStack());
        }
        return uri;
    }
}
