package com.vallevel.service.userdirectory;

import android.net.Uri;

/**
 * The tables of the user-directory component of the core database.
 */
public class UserDirectoryTables
{
    private static Uri table(String name)
    {
        return Uri.parse("content://" + UserDirectoryProvider.getProviderAuthorities() + "/userdirectory/" + name);
    }

    /**
     * The user's device agents as the server lists them.
     */
    public static class DeviceAgents
    {
        public static final Uri CONTENT_URI = table("deviceagents");
    }

    /**
     * Space and item counts of the user's storage, one row per content type.
     */
    public static class Storage
    {
        public static final Uri CONTENT_URI = table("storage");
    }

    /**
     * The user's services (SMS, MMS, call log, filer, address book, remote handset management).
     */
    public static class Services
    {
        public static final Uri CONTENT_URI = table("services");
    }

    /**
     * The user's account, one row.
     */
    public static class Users
    {
        public static final Uri CONTENT_URI = table("users");
    }

    /**
     * This device's settings (device key), one row.
     */
    public static class Settings
    {
        public static final Uri CONTENT_URI = table("settings");
    }
}
