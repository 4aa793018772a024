/*
 * Finds and remembers the one writable calendar used for sync. checkCalendarState first checks the
 * calendar saved in preferences against the calendar provider. If none is confirmed, it counts
 * writable calendars, auto-saves the choice when exactly one exists, and maps the outcome to a
 * code from 1 to 4. saveCalendarIdForSync records a caller-chosen id with its current name and
 * owner, and all queries read the owner from column 1 and the display name from column 2.
 */
package com.vallevel.tools.calendar;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.SharedPreferencesManager;

import java.util.ArrayList;

public class CalendarTools {
   /**
    * Gates the debug logs; the static block always sets it false, so only the Log.e and Log.i
    * output appears.
    */
   private static final boolean loggingEnabled;

   static {
      boolean debug = CoreConfig.DEBUG;
      loggingEnabled = false;
   }

   /**
    * Writes only when the manager is non-null and the id matches a row. An unknown id or a query
    * exception leaves the manager untouched, and the exception is only logged. It uses the same
    * keys as TCalendar, but writes to whatever file the given manager targets.
    */
   public static void saveCalendarIdForSync(Context context, SharedPreferencesManager manager, long calendarId) {
      if(loggingEnabled) {
         Log.d(CoreConfig.LOG_TAG, "CalendarTools - saveCalendarIdForSync a_CalendarId:" + calendarId);
      }

      if(manager != null) {
         Cursor cursor = null;

         try {
            cursor = context.getContentResolver().query(CalendarTools$Calendars.getContentUri(), CalendarTools$Calendars.projection, "_id=?", new String[]{String.valueOf(calendarId)}, (String)null);
            if(cursor != null && cursor.moveToFirst()) {
               if(loggingEnabled) {
                  Log.d(CoreConfig.LOG_TAG, "CalendarTools - saveToPrefs: calendar found");
               }

               String name = cursor.getString(2);
               String owner = cursor.getString(1);
               if(loggingEnabled) {
                  Log.d(CoreConfig.LOG_TAG, "CalendarTools - saveToPrefs: dbname " + name);
               }

               manager.putLong("CalendarId", calendarId);
               manager.putString("CalendarName", name);
               manager.putString("CalendarOwner", owner);
               manager.commit();
            }
         } catch (Exception e) {
            Log.e(CoreConfig.LOG_TAG, "CalendarTools - saveCalendarIdForSync: exception while retrieving the list of calendars", e);
         } finally {
            if(cursor != null) {
               cursor.close();
            }

         }
      }
   }

   /**
    * Returns 1 when no writable calendar exists, 2 when several exist and none is confirmed, and 3
    * when one calendar is confirmed or auto-selected. It returns 4 when a query fails or yields no
    * cursor.
    */
   public static int checkCalendarState(Context context, ArrayList<CalendarTools$TCalendar> calendars) {
      // -2: error, -1: no calendar identified yet, 1: a single calendar identified
      int state = -1;
      CalendarTools$TCalendar savedCalendar = CalendarTools$TCalendar.loadFromPrefs(context);
      if(loggingEnabled) {
         Log.d(CoreConfig.LOG_TAG, "CalendarTools - checkCalendarState: from prefs= " + savedCalendar.toString());
      }

      // With id -1 the provider is not queried and state stays -1, which leads straight to
      // auto-selection.
      if(savedCalendar != null && savedCalendar.calendarId != -1L) {
         Cursor cursor = null;

         try {
            cursor = context.getContentResolver().query(CalendarTools$Calendars.getContentUri(), CalendarTools$Calendars.projection, "_id=?", new String[]{String.valueOf(savedCalendar.calendarId)}, (String)null);
            if(cursor != null) {
               if(cursor.moveToFirst()) {
                  if(loggingEnabled) {
                     Log.d(CoreConfig.LOG_TAG, "CalendarTools - checkCalendarState: calendar found");
                  }

                  String name = cursor.getString(2);
                  String owner = cursor.getString(1);
                  CalendarTools$TCalendar foundCalendar = new CalendarTools$TCalendar(savedCalendar.calendarId, name, owner);
                  if(loggingEnabled) {
                     Log.d(CoreConfig.LOG_TAG, "CalendarTools - checkCalendarState: values " + foundCalendar.toString());
                  }

                  // A matching id whose name or owner changed counts as unconfirmed. State -1 then
                  // triggers re-selection, and the stale prefs are overwritten only if exactly one
                  // writable calendar exists.
                  if(savedCalendar.isSameCalendar(foundCalendar)) {
                     if(loggingEnabled) {
                        Log.d(CoreConfig.LOG_TAG, "CalendarTools - checkCalendarState: same calendar found. OK.");
                     }

                     state = 1;
                  } else {
                     state = -1;
                  }
               } else {
                  if(loggingEnabled) {
                     Log.d(CoreConfig.LOG_TAG, "CalendarTools - checkCalendarState: calendar not found");
                  }

                  // The saved id no longer exists, so the saved choice is cleared; state stays -1
                  // and selection runs below.
                  CalendarTools$TCalendar.saveToPrefs(context, null);
               }
            } else {
               Log.e(CoreConfig.LOG_TAG, "CalendarTools - checkCalendarState: cursor is null.");
               state = -2;
            }
         } catch (Exception e) {
            Log.e(CoreConfig.LOG_TAG, "CalendarTools - checkCalendarState: exception while retrieving the list of calendars", e);
            state = -2;
         } finally {
            if(cursor != null) {
               cursor.close();
            }

         }
      }

      // Runs whenever no calendar was confirmed, including after a cleared or mismatched saved
      // one; a -2 from the earlier query skips it.
      if(state == -1) {
         ArrayList<CalendarTools$TCalendar> candidates = new ArrayList<>();
         // The count, not the list size, becomes the state, so a -2 here also maps to result 4.
         // Example: three writable calendars give state 3, which falls through to result 2 and
         // saves nothing.
         state = getNumberOfWritableCalendars(context, candidates);
         if(loggingEnabled) {
            Log.d(CoreConfig.LOG_TAG, "CalendarTools - checkCalendarState: found calendars candidates " + state);
         }

         if(state == 1) {
            CalendarTools$TCalendar selectedCalendar = candidates.get(0);
            CalendarTools$TCalendar.saveToPrefs(context, selectedCalendar);
            Log.i(CoreConfig.LOG_TAG, "CalendarTools - checkCalendarState: new auto-selected calendar: " + selectedCalendar.toString());
         }
      }

      int result;
      if(state == -2) {
         Log.e(CoreConfig.LOG_TAG, "CalendarTools - checkCalendarState: error while identifying calendars.");
         result = 4;
      } else if(state == 0) {
         result = 1;
      } else if(state == 1) {
         result = 3;
      } else {
         result = 2;
      }

      return result;
   }

   /**
    * Counts calendars with access level >= 700 and returns -2 when the provider gives no cursor.
    * On an exception it also returns -2.
    * When calendars is non-null, rows are appended to it without clearing it first.
    */
   private static int getNumberOfWritableCalendars(Context context, ArrayList<CalendarTools$TCalendar> calendars) {
      if(loggingEnabled) {
         Log.d(CoreConfig.LOG_TAG, "CalendarTools - getNumberOfWritableCalendars");
      }

      Cursor cursor = null;
      int count = 0;

      try {
         cursor = context.getContentResolver().query(CalendarTools$Calendars.getContentUri(), CalendarTools$Calendars.projection, CalendarTools$Calendars.accessLevelColumn + ">=?", new String[]{String.valueOf(CalendarTools$Calendars.writableAccessLevel)}, (String)null);
         if(cursor == null) {
            Log.e(CoreConfig.LOG_TAG, "CalendarTools - getNumberOfWritableCalendars: invalid cursor.");
            return -2;
         }

         count = cursor.getCount();
         if(calendars != null) {
            // A fresh cursor starts before its first row, so this loop visits every row, reading
            // id, owner and name from indices 0, 1 and 2.
            while(cursor.moveToNext()) {
               String name = cursor.getString(2);
               if(loggingEnabled) {
                  Log.d(CoreConfig.LOG_TAG, "CalendarTools - getNumberOfWritableCalendars: found writable calendar " + name);
               }

               calendars.add(new CalendarTools$TCalendar(cursor.getLong(0), name, cursor.getString(1)));
            }
         }

         if(loggingEnabled) {
            Log.d(CoreConfig.LOG_TAG, "CalendarTools - getNumberOfWritableCalendars: # of calendars: " + count);
         }
      } catch (Exception e) {
         Log.e(CoreConfig.LOG_TAG, "CalendarTools - getNumberOfWritableCalendars: exception while retrieving the list of calendars", e);
         // An exception thrown while filling the list still returns -2, even though some rows may
         // already have been appended.
         count = -2;
      } finally {
         if(cursor != null) {
            cursor.close();
         }

      }

      return count;
   }
}
