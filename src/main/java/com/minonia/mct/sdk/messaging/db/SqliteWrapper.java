package com.minonia.mct.sdk.messaging.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

/**
 * Content resolver calls on the messaging providers that log a SQLiteException instead of
 * throwing it.
 */
public final class SqliteWrapper {

	private SqliteWrapper() {
	}

	public static void handleSQLiteException(SQLiteException e) {
		Log.e("SqliteWrapper", "Catch a SQLiteException when accessing the database.", e);
	}

	/**
	 * Returns null when the query fails.
	 */
	public static Cursor query(Context context, ContentResolver resolver, Uri uri,
			String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		try {
			return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		} catch (SQLiteException e) {
			handleSQLiteException(e);
			return null;
		}
	}

	/**
	 * Returns -1 when the update fails.
	 */
	public static int update(Context context, ContentResolver resolver, Uri uri,
			ContentValues values, String where, String[] selectionArgs) {
		try {
			return resolver.update(uri, values, where, selectionArgs);
		} catch (SQLiteException e) {
			handleSQLiteException(e);
			return -1;
		}
	}
}
