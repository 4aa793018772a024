/*
 * Describes the calendars table, with column names, authority and URI switched on the API level
 * read at class load. CalendarTools queries with this projection, filters on the access-level
 * column, and reads the owner and display name by position.
 */
package com.vallevel.tools.calendar;

import android.net.Uri;
import android.provider.CalendarContract;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

public class CalendarTools$Calendars extends CalendarTools$CalendarTable {
    public static final String accessLevelColumn = (CalendarTools$CalendarTable.apiLevel < 14 ? "access_level" : "calendar_access_level");
    public static final String authority = (CalendarTools$CalendarTable.apiLevel < 5 ? "calendar" : "com.android.calendar");
    private static Uri calendarsUri = CalendarTools$CalendarTable.apiLevel < 14 ? CalendarTools$CalendarTable.buildUri("calendars") : CalendarContract.Calendars.CONTENT_URI;
    public static final String displayNameColumn = (CalendarTools$CalendarTable.apiLevel < 14 ? "displayName" : "calendar_displayName");
    /**
     * Order matters: index 0 is the id, 1 the owner, 2 the display name and 3 the access level.
     * CalendarTools reads cursor columns by these positions.
     */
    public static final String[] projection = new String[]{"_id", "ownerAccount", CalendarTools$Calendars.displayNameColumn, CalendarTools$Calendars.accessLevelColumn};
    /**
     * Lower bound for the access-level filter in CalendarTools, which counts rows whose access
     * level is at least this value.
     */
    public static final int writableAccessLevel = 700;
    public static final String visibleColumn = "visible";

    public CalendarTools$Calendars() {
        super((byte) 0);
    }

    public static Uri getContentUri() {
        if (CoreConfig.TRACE_SQL) {
            SqlTools.trace("CalendarTools - ", "getUri _uri" + calendarsUri + " uri=" + calendarsUri, StackTools.getCallStack());
        }
        return calendarsUri;
    }
}
