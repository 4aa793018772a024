package com.vallevel.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The SQLite database shared by the core database components. Each component creates its own
 * tables when the database is opened.
 */
public class CoreDatabaseHelper extends SQLiteOpenHelper
{
    private Map<IDatabaseComponent, ServiceParserConfig.TDatabaseComponentClass> componentClasses =
            new HashMap<IDatabaseComponent, ServiceParserConfig.TDatabaseComponentClass>();

    public CoreDatabaseHelper(Context context, String name)
    {
        super(context, name, null, 1);
    }

    public void setComponentClasses(Map<IDatabaseComponent, ServiceParserConfig.TDatabaseComponentClass> componentClasses)
    {
        this.componentClasses = componentClasses;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Tables are created in onOpen, so a component added to the config later gets its own.
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        for (IDatabaseComponent component : componentClasses.keySet())
        {
            component.createTables(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // One version so far.
    }
}
