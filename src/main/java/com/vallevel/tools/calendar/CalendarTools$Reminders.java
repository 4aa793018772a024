/*
 * Describes the reminders table: a four-column projection, a default method value of 0, and a URI
 * set once in the static block, from the legacy builder below level 14 or CalendarContract
 * otherwise.
 */
package com.vallevel.tools.calendar;

import android.net.Uri;
import android.provider.CalendarContract;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

public class CalendarTools$Reminders extends CalendarTools$CalendarTable {
    public static final int methodDefault = 0;
    public static final String[] projection = new String[]{"_id", "event_id", "minutes", "method"};
    private static Uri remindersUri;

    static {
        if (CalendarTools$CalendarTable.apiLevel < 14) {
            remindersUri = CalendarTools$CalendarTable.buildUri("reminders");
        } else {
            remindersUri = CalendarContract.Reminders.CONTENT_URI;
        }
    }

    public CalendarTools$Reminders() {
        super((byte) 0);
    }

    /**
     * Returns the stored URI, tracing with the call stack when SQL tracing is on.
     */
    public static Uri getContentUri() {
        if (CoreConfig.TRACE_SQL) {
            SqlTools.trace("CalendarTools - ", "getUri _uri" + remindersUri + " uri=" + remindersUri, StackTools.getCallStack());
        }
        return remindersUri;
    }
}
