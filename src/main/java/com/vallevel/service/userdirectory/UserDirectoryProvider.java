/*
 * Registers the user-directory tables with the core database component. Its id "userdirectory" is
 * the path segment UserDirectoryTables puts in every content URI, and createTables creates the
 * five tables those URIs name.
 */
package com.vallevel.service.userdirectory;

import android.database.sqlite.SQLiteDatabase;

import com.vallevel.service.impl.BAbstractDatabaseComponent;

/**
 * The core database component of the user directory ("userdirectory" URIs).
 */
public class UserDirectoryProvider extends BAbstractDatabaseComponent
{
    /**
     * The authority the user-directory tables are reached through (the core database's).
     */
    public static String getProviderAuthorities()
    {
        // Returns the base class's authority unchanged; UserDirectoryTables builds its URIs from
        // it.
        return getProviderAuthority();
    }

    @Override
    public String getProviderId()
    {
        return "userdirectory";
    }

    @Override
    public void createTables(SQLiteDatabase db)
    {
        // IF NOT EXISTS lets this run on a database that already has the tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS deviceagents (_id INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT, appid TEXT, deviceid TEXT, devicetype TEXT, addresstoken TEXT, addresstokenstatus TEXT, addressmsisdn TEXT, addressmsisdnstatus TEXT, addresspreference TEXT, physicaldeviceuri TEXT, etag TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS storage (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, availablespace INTEGER, occupiedspace INTEGER, number INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS services (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, servicestatus TEXT, servicetype TEXT, datauri TEXT, etag TEXT)");
        // These column names must match the keys UserDirectoryInfos.save writes, including
        // "locate" for the locale. blacklisted holds "true" or "false" from String.valueOf.
        db.execSQL("CREATE TABLE IF NOT EXISTS users (_id INTEGER PRIMARY KEY AUTOINCREMENT, blacklisted TEXT, classofservice INTEGER, userstatus TEXT, email TEXT, firstname TEXT, middlename TEXT, lastname TEXT, locate TEXT, etag TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, devicekey TEXT)");
    }
}
