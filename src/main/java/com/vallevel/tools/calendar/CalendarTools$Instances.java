/*
 * Extends the events description with an instances URI, using the instances/when path below level
 * 14. It also adds a second projection that puts event_id in place of _id and aliases the three
 * sync columns to their own names.
 */
package com.vallevel.tools.calendar;

import android.net.Uri;
import android.provider.CalendarContract;

public class CalendarTools$Instances extends CalendarTools$Events {
    public static final String authority2 = (CalendarTools$CalendarTable.apiLevel < 5 ? "calendar" : "com.android.calendar");
    private static Uri instancesUri = CalendarTools$CalendarTable.apiLevel < 14 ? CalendarTools$CalendarTable.buildUri("instances/when") : CalendarContract.Instances.CONTENT_URI;
    public static final String[] projection2 = new String[]{"event_id", "title", "eventLocation", "description", "dtstart", "dtend", "allDay", "duration", "rrule", "exrule", "rdate", "exdate", "hasAlarm", "calendar_id", "hasAttendeeData", "sync_data1 as sync_data1", "sync_data2 as sync_data2", "sync_data5 as sync_data5", "isOrganizer", "eventStatus"};
}
