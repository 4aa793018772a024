/*
 * Keeps the sync history in two tables of the core database and reads one session back.
 * createTables makes a history table (date, status) and a historydatabases table whose history_id
 * holds a history row's _id. getSyncHistory links the two by that id through two content resolver
 * queries, one for the session's status and one for the source types of its databases.
 */
package com.vallevel.sync.client.provider;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vallevel.service.impl.BAbstractDatabaseComponent;
import com.vallevel.sync.client.engine.engineclient.TDataBaseParameters;

/**
 * The core database component of the sync ("sync" URIs): the sync history tables.
 */
public class SyncProvider extends BAbstractDatabaseComponent
{
    @Override
    public String getProviderId()
    {
        return "sync";
    }

    @Override
    public void createTables(SQLiteDatabase db)
    {
        // IF NOT EXISTS lets this run again on a database that already has the tables without
        // failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS history (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, status INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS historydatabases (_id INTEGER PRIMARY KEY AUTOINCREMENT, history_id INTEGER, sourcetype INTEGER)");
    }

    /**
     * The history session of that id; with no such row, status 0 and no databases.
     */
    public static SyncProvider$TVoxSyncHistory getSyncHistory(Context context, long historyId)
    {
        SyncProvider$TVoxSyncHistory history = new SyncProvider$TVoxSyncHistory();
        Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(Sync$History.CONTENT_URI, historyId),
                new String[] { "status" }, null, null, null);
        try
        {
            if (cursor.moveToFirst())
                history.status = cursor.getInt(0);
        }
        finally
        {
            cursor.close();
        }

        // Every historydatabases row whose history_id equals the id gives one TDataBaseParameters
        // with only sourceType set. No match gives an empty list. This query runs whether or not
        // the status row was found, so an unknown id still returns status 0.
        cursor = context.getContentResolver().query(Sync$HistoryDatabases.CONTENT_URI, new String[] { "sourcetype" },
                "history_id=?", new String[] { String.valueOf(historyId) }, null);
        try
        {
            while (cursor.moveToNext())
            {
                TDataBaseParameters parameters = new TDataBaseParameters();
                parameters.sourceType = cursor.getInt(0);
                history.dataBaseParameters.add(parameters);
            }
        }
        finally
        {
            cursor.close();
        }
        return history;
    }
}
