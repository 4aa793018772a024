/*
 * Stores user-directory data in the core database through the content resolver: device agents, a
 * settings row and a users row. Each save tries an update first and inserts only when no row
 * changed, so saving twice keeps one row instead of adding a second. The read methods take only
 * the first matching row.
 */
package com.vallevel.tools.userdirectory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.vallevel.service.userdirectory.UserDirectoryDeviceAgent;
import com.vallevel.service.userdirectory.UserDirectoryInfos;
import com.vallevel.service.userdirectory.UserDirectoryTables;

/**
 * Reads and writes the user-directory tables of the core database.
 */
public class UserDirectoryTools
{
    /**
     * This device's agent (same device id and app id), updated with the agent's non-null values,
     * or added.
     */
    public static boolean saveDeviceAgent(Context context, UserDirectoryDeviceAgent agent)
    {
        // Only non-null fields are put, so an update leaves the stored value of a null field as it
        // was, and an insert leaves that column unset.
        ContentValues values = new ContentValues();
        put(values, "deviceid", agent.deviceId);
        put(values, "appid", agent.appId);
        put(values, "addresstoken", agent.addressToken);
        put(values, "devicetype", agent.deviceType);
        put(values, "addressmsisdn", agent.addressMsisdn);
        put(values, "physicaldeviceuri", agent.physicalDeviceUri);
        // String.valueOf turns a null id into the text "null", and that text is what the rows are
        // compared with.
        int updated = context.getContentResolver().update(UserDirectoryTables.DeviceAgents.CONTENT_URI, values,
                "deviceid=? AND appid=?", new String[] { String.valueOf(agent.deviceId), String.valueOf(agent.appId) });
        // The insert runs only when the update changed no row; a null URI from insert makes the
        // result false.
        return updated > 0 || context.getContentResolver().insert(UserDirectoryTables.DeviceAgents.CONTENT_URI, values) != null;
    }

    private static void put(ContentValues values, String column, String value)
    {
        if (value != null)
            values.put(column, value);
    }

    /**
     * The URI of the agent of that device and app, or null.
     */
    public static String getDeviceAgentUri(Context context, String deviceId, String appId)
    {
        Cursor cursor = context.getContentResolver().query(UserDirectoryTables.DeviceAgents.CONTENT_URI, new String[] { "physicaldeviceuri" },
                "deviceid=? AND appid=?", new String[] { String.valueOf(deviceId), String.valueOf(appId) }, null);
        try
        {
            // Null both when nothing matches and when the matching row's physicaldeviceuri is
            // null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        finally
        {
            cursor.close();
        }
    }

    public static boolean saveSettings(Context context, String[] columns, String[] values)
    {
        return saveRow(context, UserDirectoryTables.Settings.CONTENT_URI, columns, values);
    }

    public static boolean saveUserInfos(Context context, String[] columns, String[] values)
    {
        return saveRow(context, UserDirectoryTables.Users.CONTENT_URI, columns, values);
    }

    /**
     * The table's one row: updated, or added when there is none.
     */
    private static boolean saveRow(Context context, Uri table, String[] columns, String[] values)
    {
        ContentValues row = new ContentValues();
        // columns and values pair by index, so values needs at least as many entries as columns or
        // this throws ArrayIndexOutOfBoundsException; columns {"a","b"} with values {"1","2"} puts
        // a=1 and b=2.
        for (int i = 0; i < columns.length; i++)
        {
            row.put(columns[i], values[i]);
        }
        // With no selection the update touches every row of the table, so the insert happens only
        // when the table has none.
        return context.getContentResolver().update(table, row, null, null) > 0
                || context.getContentResolver().insert(table, row) != null;
    }

    /**
     * The user's account from the users table; null when none was saved.
     */
    public static UserDirectoryInfos getUserInfos(Context context)
    {
        Cursor cursor = context.getContentResolver().query(UserDirectoryTables.Users.CONTENT_URI,
                new String[] { "blacklisted", "classofservice", "userstatus", "email", "firstname", "middlename", "lastname", "locate", "etag" },
                null, null, null);
        try
        {
            if (!cursor.moveToFirst())
                return null;
            UserDirectoryInfos infos = new UserDirectoryInfos();
            // Boolean.parseBoolean is true only for "true" in any letter case; any other text, or
            // null, reads as false.
            infos.blackListed = Boolean.parseBoolean(cursor.getString(0));
            infos.cosId = cursor.getInt(1);
            infos.userStatus = cursor.getString(2);
            infos.email = cursor.getString(3);
            infos.firstName = cursor.getString(4);
            infos.middleName = cursor.getString(5);
            infos.lastName = cursor.getString(6);
            infos.locale = cursor.getString(7);
            infos.etag = cursor.getString(8);
            return infos;
        }
        finally
        {
            cursor.close();
        }
    }
}
