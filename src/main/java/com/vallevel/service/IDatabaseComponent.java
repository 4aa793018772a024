package com.vallevel.service;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

/**
 * A part of the SDK's core database. CoreDatabaseProvider hands it the calls whose URI starts
 * with its provider id.
 */
public interface IDatabaseComponent
{
    /**
     * The first path segment of the URIs this component answers.
     */
    String getProviderId();

    void open(Context context, CoreDatabaseHelper databaseHelper);

    /**
     * Creates the component's tables if they don't exist yet.
     */
    void createTables(SQLiteDatabase db);

    Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

    Uri insert(Uri uri, ContentValues values);

    int update(Uri uri, ContentValues values, String where, String[] args);

    int delete(Uri uri, String where, String[] args);

    String getType(Uri uri);

    int bulkInsert(Uri uri, ContentValues[] values);

    ContentProviderResult[] applyBatch(ContentProvider provider, ArrayList<ContentProviderOperation> operations);
}
