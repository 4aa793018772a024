/*
 * Inserts each received JSON bookmark as a row of the browser bookmarks provider, with the
 * bookmark flag set to 1. It reports progress per entry, then the number of rows actually
 * inserted.
 */
package com.minonia.mct.sdk.content.extractors.settings;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes received browser bookmarks ("bookmarks" category: objects with "title" and "url") into
 * the phone's browser bookmarks.
 */
public class BookmarksIO {

    private static final Uri BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");

    private final Context context;
    private final JSONArray bookmarks;

    public BookmarksIO(Context context, JSONArray bookmarks) {
        this.context = context;
        this.bookmarks = bookmarks;
    }

    /**
     * Reports each bookmark as progress and the number written on completion.
     */
    public final void restore(ContentProgress progress) {
        int count = bookmarks.length();
        int restored = 0;
        for (int i = 0; i < count; i++) {
            JSONObject bookmark = bookmarks.optJSONObject(i);
            ContentValues values = new ContentValues();
            // optString gives an empty string when the key is absent, so a missing title or url is
            // stored as empty text.
            values.put("title", bookmark.optString("title"));
            values.put("url", bookmark.optString("url"));
            values.put("bookmark", 1);
            // A null result from insert means the row was not added; that entry is not counted,
            // and the loop goes on.
            if (context.getContentResolver().insert(BOOKMARKS_URI, values) != null) {
                restored++;
            }
            // Progress counts entries processed, not inserted. With 3 entries and one failed
            // insert, progress ends at 3/3 while completion reports 2.
            progress.onCategoryProgress("bookmarks", new ProgressInfo(i + 1, count));
        }
        progress.onCategoryComplete("bookmarks", restored);
    }
}
