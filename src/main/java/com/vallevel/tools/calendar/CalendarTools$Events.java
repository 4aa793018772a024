/*
 * Describes the events table: a fixed 20-column projection, an original-event column whose name
 * changes at level 14, and a URI fixed in the static block from the legacy builder or
 * CalendarContract.
 */
package com.vallevel.tools.calendar;

import android.net.Uri;
import android.provider.CalendarContract;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

public class CalendarTools$Events extends CalendarTools$CalendarTable {
    public static final String authority = (CalendarTools$CalendarTable.apiLevel < 5 ? "calendar" : "com.android.calendar");
    public static final String originalEventColumn = (CalendarTools$CalendarTable.apiLevel < 14 ? "originalEvent" : "original_id");
    public static final String[] projection;
    private static Uri eventsUri;

    static {
        // Runs once at class load, after the parent's apiLevel is set, so the URI matches the
        // level read at that time.
        projection = new String[]{"_id", "title", "eventLocation", "description", "dtstart", "dtend", "allDay", "duration", "rrule", "exrule", "rdate", "exdate", "hasAlarm", "calendar_id", "hasAttendeeData", "sync_data1", "sync_data2", "sync_data5", "isOrganizer", "eventStatus"};
        if (CalendarTools$CalendarTable.apiLevel < 14) {
            eventsUri = CalendarTools$CalendarTable.buildUri("events");
        } else {
            eventsUri = CalendarContract.Events.CONTENT_URI;
        }
    }

    public CalendarTools$Events() {
        super((byte) 0);
    }

    /**
     * Returns the URI set at class load. The instances subclass inherits this static method, so
     * calling it through that class still yields the events URI.
     */
    public static Uri getContentUri() {
        if (CoreConfig.TRACE_SQL) {
            SqlTools.trace("CalendarTools - ", "getUri _uri" + eventsUri + " uri=" + eventsUri, StackTools.getCallStack());
        }
        return eventsUri;
    }
}
