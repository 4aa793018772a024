/*
 * Stores the chosen sync calendar as an id, name and owner. It moves that choice to and from the
 * syncmanagerprefsfile preferences under the CalendarId, CalendarName and CalendarOwner keys.
 */
package com.vallevel.tools.calendar;

import android.content.Context;

import com.vallevel.tools.SharedPreferencesManager;

public class CalendarTools$TCalendar {
    /**
     * -1 marks no calendar; loadFromPrefs also yields -1 when nothing was saved.
     */
    long calendarId = -1;
    String calendarName;
    String calendarOwner;

    /**
     * Never returns null: with nothing stored it returns an object with id -1 and a null name and
     * owner.
     */
    static CalendarTools$TCalendar loadFromPrefs(Context context) {
        SharedPreferencesManager manager = new SharedPreferencesManager(context, "syncmanagerprefsfile");
        long id = manager.getLong("CalendarId", -1L);
        String name = manager.getString("CalendarName", null);
        String owner = manager.getString("CalendarOwner", null);
        return new CalendarTools$TCalendar(id, name, owner);
    }

    /**
     * Passing null writes -1 and null values, which clears the saved choice.
     */
    static void saveToPrefs(Context context, CalendarTools$TCalendar calendar) {
        SharedPreferencesManager manager = new SharedPreferencesManager(context, "syncmanagerprefsfile");
        manager.putLong("CalendarId", calendar == null ? -1L : calendar.calendarId);
        manager.putString("CalendarName", calendar == null ? null : calendar.calendarName);
        manager.putString("CalendarOwner", calendar != null ? calendar.calendarOwner : null);
        manager.commit();
    }

    public CalendarTools$TCalendar(long a_CalendarId, String a_CalendarName, String a_CalendarOwner) {
        this.calendarId = a_CalendarId;
        this.calendarName = a_CalendarName;
        this.calendarOwner = a_CalendarOwner;
    }

    @Override
    public String toString() {
        return this.calendarId + ", " + this.calendarName + ", " + this.calendarOwner;
    }

    /**
     * Matches on name and owner only, not on id. This object's name and owner must be non-null,
     * since equals is called on them.
     */
    public final boolean isSameCalendar(CalendarTools$TCalendar a_TCalendar) {
        return this.calendarName.equals(a_TCalendar.calendarName) && this.calendarOwner.equals(a_TCalendar.calendarOwner);
    }
}
