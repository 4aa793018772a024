/*
 * Exposes the content URI and column list for calendar attendee rows. The URI is picked once at
 * class load from the shared API level: the parent's legacy builder below level 14,
 * CalendarContract otherwise.
 */
package com.vallevel.tools.calendar;

import android.net.Uri;
import android.provider.CalendarContract;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

public class CalendarTools$Attendees extends CalendarTools$CalendarTable {
    private static Uri attendeesUri = CalendarTools$CalendarTable.apiLevel < 14 ? CalendarTools$CalendarTable.buildUri("attendees") : CalendarContract.Attendees.CONTENT_URI;
    public static final String[] projection = new String[]{"_id", "event_id", "attendeeEmail", "attendeeName", "attendeeRelationship", "attendeeStatus", "attendeeType"};

    public CalendarTools$Attendees() {
        super((byte) 0);
    }

    /**
     * Returns the URI fixed at class load, tracing the call with its stack when SQL tracing is on.
     */
    public static Uri getContentUri() {
        if (CoreConfig.TRACE_SQL) {
            SqlTools.trace("CalendarTools - ", "getUri _uri" + attendeesUri + " uri=" + attendeesUri, StackTools.getCallStack());
        }
        return attendeesUri;
    }
}
