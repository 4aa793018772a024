/*
 * Maps content-provider calls for one component onto SQLite tables of the shared
 * CoreDatabaseHelper database, taking the table from the URI's second path segment and an optional
 * row id from the third. getSelection merges that id with the caller's where clause and arguments
 * for query, update and delete, while insert and bulkInsert use only the table. open must run
 * before any call, since every method reads databaseHelper; a subclass supplies getProviderId and
 * createTables.
 */
package com.vallevel.service.impl;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.CoreDatabaseHelper;
import com.vallevel.service.IDatabaseComponent;
import com.vallevel.tools.database.TQuerySelection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the core database components. A URI content://authority/providerId/table reaches the
 * component's table of that name; a further segment selects the row with that _id.
 */
public abstract class BAbstractDatabaseComponent implements IDatabaseComponent
{
    /**
     * Shared by all components, and null until initProviderAuthorities has run.
     */
    private static String providerAuthority;

    protected Context context;
    protected CoreDatabaseHelper databaseHelper;

    /**
     * The authority of the core database provider is the package name + ".coredatabase".
     */
    public static void initProviderAuthorities(Context context)
    {
        providerAuthority = context.getPackageName() + ".coredatabase";
    }

    public static String getProviderAuthority()
    {
        return providerAuthority;
    }

    @Override
    public void open(Context context, CoreDatabaseHelper databaseHelper)
    {
        this.context = context;
        this.databaseHelper = databaseHelper;
    }

    private static String getTable(Uri uri)
    {
        return uri.getPathSegments().get(1);
    }

    /**
     * The row id of the URI, if any, and the caller's selection, both with their values.
     */
    private static TQuerySelection getSelection(Uri uri, String where, String[] args)
    {
        TQuerySelection selection = new TQuerySelection();
        List<String> segments = uri.getPathSegments();
        // For .../sync/items/7 with where "state=?" and args {"new"} the result is _id=? AND
        // (state=?) with args {"7", "new"}; the id goes first so its argument lines up with its
        // placeholder.
        if (segments.size() > 2)
        {
            selection.selection.append("_id=?");
            selection.args.add(segments.get(2));
        }
        if (!TextUtils.isEmpty(where))
        {
            if (selection.selection.length() > 0)
                selection.selection.append(" AND ");
            // The parentheses keep an OR in the caller's clause from escaping the row id
            // condition.
            selection.selection.append('(').append(where).append(')');
            if (args != null)
                selection.args.addAll(Arrays.asList(args));
        }
        return selection;
    }

    private static String getWhere(TQuerySelection selection)
    {
        // A null where makes SQLite act on every row of the table.
        return selection.selection.length() > 0 ? selection.selection.toString() : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        TQuerySelection query = getSelection(uri, selection, selectionArgs);
        // No grouping or having is applied; sortOrder is passed through as given.
        return databaseHelper.getReadableDatabase().query(getTable(uri), projection, getWhere(query), query.getArgs(), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // Any row id segment in the URI is ignored here; SQLiteDatabase.insert returns -1 on
        // failure, which becomes a null result.
        long id = databaseHelper.getWritableDatabase().insert(getTable(uri), null, values);
        // A new row 12 in .../sync/items gives .../sync/items/12.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args)
    {
        TQuerySelection query = getSelection(uri, where, args);
        return databaseHelper.getWritableDatabase().update(getTable(uri), values, getWhere(query), query.getArgs());
    }

    @Override
    public int delete(Uri uri, String where, String[] args)
    {
        TQuerySelection query = getSelection(uri, where, args);
        return databaseHelper.getWritableDatabase().delete(getTable(uri), getWhere(query), query.getArgs());
    }

    @Override
    public String getType(Uri uri)
    {
        String kind = uri.getPathSegments().size() > 2 ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/";
        // For a component with provider id sync, .../sync/items gives
        // vnd.android.cursor.dir/vnd.sync.items, and .../sync/items/7 the same type with the item
        // prefix.
        return kind + "vnd." + getProviderId() + "." + getTable(uri);
    }

    /**
     * Inserts every row in one transaction and returns the number inserted.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try
        {
            for (ContentValues row : values)
            {
                // A row that fails to insert is left out of the count but does not stop the
                // others, and the rows that did insert are still committed.
                if (db.insert(getTable(uri), null, row) >= 0)
                    count++;
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            // endTransaction commits only when setTransactionSuccessful was reached, so an
            // exception thrown out of the loop rolls every row back.
            db.endTransaction();
        }
        return count;
    }

    /**
     * Applies the operations in one transaction; a failing operation rolls all back and gives an
     * empty result.
     */
    @Override
    public ContentProviderResult[] applyBatch(ContentProvider provider, ArrayList<ContentProviderOperation> operations)
    {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentProviderResult[] results = new ContentProviderResult[operations.size()];
        db.beginTransaction();
        try
        {
            for (int i = 0; i < operations.size(); i++)
            {
                // Passing results lets an operation resolve back references to earlier results of
                // this batch.
                results[i] = operations.get(i).apply(provider, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        }
        catch (OperationApplicationException e)
        {
            Log.e(CoreConfig.LOG_TAG, "BAbstractDatabaseComponent - applyBatch", e);
            return new ContentProviderResult[0];
        }
        finally
        {
            db.endTransaction();
        }
    }
}
