/*
 * Checks that the core database provider routes a URI by its first path segment. sync/history
 * reaches the history table in syncsdk.db for insert, update, query and delete, while an unknown
 * first segment yields a null cursor.
 */
package com.minonia.syncdrive.android.nab.vox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncSdkCoreDatabaseProviderTest {

    /**
     * Returns the first column of the first row, so the SQL must be a query that yields one
     * number.
     */
    private static int count(SQLiteDatabase db, String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        int n = cursor.getInt(0);
        cursor.close();
        return n;
    }

    @Test
    public void callsThroughTheAuthorityReachTheComponentOfTheFirstSegment() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        // The first segment, sync, names the component; history names its table.
        Uri history = Uri.parse("content://com.selnonia.mobiletransfer.coredatabase/sync/history");

        ContentValues values = new ContentValues();
        values.put("date", 1000L);
        values.put("status", 0);
        Uri row = resolver.insert(history, values);

        // 0x2021 is 8225 in decimal, the value the raw SQL below looks for.
        values.put("status", 0x2021);
        // Updating through the returned row URI touches exactly that one row.
        assertEquals(1, resolver.update(row, values, null, null));
        Cursor cursor = resolver.query(history, new String[] {"status"}, "date=?", new String[] {"1000"}, null);
        cursor.moveToFirst();
        assertEquals(0x2021, cursor.getInt(0));
        cursor.close();

        // the row is in the sync component's table of the core database
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("syncsdk.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, count(db, "SELECT count(*) FROM history WHERE status=8225"));

        // a first segment no component has reaches nothing
        assertNull(resolver.query(Uri.parse("content://com.selnonia.mobiletransfer.coredatabase/other/history"), null, null, null, null));

        // Deleting by the row URI removes the row, and the same connection then counts no rows.
        assertEquals(1, resolver.delete(row, null, null));
        assertEquals(0, count(db, "SELECT count(*) FROM history"));
        db.close();
    }
}
