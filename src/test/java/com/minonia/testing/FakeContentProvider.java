package com.minonia.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A system content provider that Robolectric lacks (sms, mms, call_log, ...), standing in for it
 * in tests: an in-memory SQLite database whose tables the test creates, and routes from URI paths
 * to tables. A path segment "#" matches a number, which selects the route's key column
 * (e.g. "#/part" with key "mid" reads content://mms/5/part as the parts whose mid is 5).
 * Inserted rows come back as content://authority/table/id. File contents (openInputStream) are
 * registered with ShadowContentResolver.registerInputStream.
 */
public class FakeContentProvider extends ContentProvider {

    private SQLiteDatabase db;
    private String authority;
    private final List<String[]> routes = new ArrayList<String[]>();

    /** Registers a provider for the authority, creating its tables with the given SQL. */
    public static FakeContentProvider register(String authority, String... tableSql) {
        FakeContentProvider provider = Robolectric.buildContentProvider(FakeContentProvider.class)
                .create(authority).get();
        provider.authority = authority;
        for (String sql : tableSql) {
            provider.db.execSQL(sql);
        }
        return provider;
    }

    /** Maps a path pattern to a table; keyColumn (or null) takes the pattern's "#" number. */
    public FakeContentProvider route(String path, String table, String keyColumn) {
        routes.add(new String[] {path, table, keyColumn});
        return this;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    /** Returns {table, keyColumn, keyValue} for the uri's path. */
    private String[] match(Uri uri) {
        List<String> segments = uri.getPathSegments();
        for (String[] route : routes) {
            List<String> pattern = route[0].isEmpty()
                    ? new ArrayList<String>() : Arrays.asList(route[0].split("/"));
            if (pattern.size() != segments.size()) {
                continue;
            }
            String number = null;
            boolean matches = true;
            for (int i = 0; i < pattern.size() && matches; i++) {
                if ("#".equals(pattern.get(i))) {
                    number = segments.get(i);
                    matches = number.matches("\\d+");
                } else {
                    matches = pattern.get(i).equals(segments.get(i));
                }
            }
            if (matches) {
                return new String[] {route[1], route[2], number};
            }
        }
        throw new IllegalArgumentException("No route for " + uri);
    }

    private static String where(String[] match, String selection) {
        String key = match[1] == null ? null : match[1] + "=?";
        if (key == null || selection == null) {
            return key == null ? selection : key;
        }
        return key + " AND (" + selection + ")";
    }

    private static String[] args(String[] match, String[] selectionArgs) {
        if (match[1] == null) {
            return selectionArgs;
        }
        List<String> all = new ArrayList<String>();
        all.add(match[2]);
        if (selectionArgs != null) {
            all.addAll(Arrays.asList(selectionArgs));
        }
        return all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String[] match = match(uri);
        return db.query(match[0], projection, where(match, selection), args(match, selectionArgs),
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] match = match(uri);
        ContentValues row = new ContentValues(values);
        if (match[1] != null) {
            row.put(match[1], match[2]);
        }
        long id = db.insertOrThrow(match[0], null, row);
        return Uri.parse("content://" + authority + "/" + match[0] + "/" + id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] match = match(uri);
        return db.update(match[0], values, where(match, selection), args(match, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] match = match(uri);
        return db.delete(match[0], where(match, selection), args(match, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
