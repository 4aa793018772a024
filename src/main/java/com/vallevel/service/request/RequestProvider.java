package com.vallevel.service.request;

import android.database.sqlite.SQLiteDatabase;

import com.vallevel.service.impl.BAbstractDatabaseComponent;

/**
 * The core database component of the requests ("request" URIs): one row per operation with its
 * type, status and response.
 */
public class RequestProvider extends BAbstractDatabaseComponent
{
    @Override
    public String getProviderId()
    {
        return "request";
    }

    @Override
    public void createTables(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS requests (_id INTEGER PRIMARY KEY, type INTEGER, status INTEGER, response TEXT, errortype INTEGER, retries INTEGER)");
    }
}
