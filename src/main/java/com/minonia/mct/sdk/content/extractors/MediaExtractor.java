package com.minonia.mct.sdk.content.extractors;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the files of one media category from a MediaStore table. Files that no longer exist are
 * left out, and so are files under the app's own repository folder when one is given.
 */
public abstract class MediaExtractor {

    private static final String TAG = MediaExtractor.class.getSimpleName();

    protected final Context context;
    protected final Log log;
    private final Uri uri;
    private final String selection;
    private final String[] selectionArgs;
    private final String excludedPath;
    private int count;

    /**
     * @param basePath the app's repository folder, absolute or under the external storage; null
     *                 when no folder is left out
     */
    protected MediaExtractor(Context context, Log log, Uri uri, String selection, String[] selectionArgs,
                             String basePath) {
        this.context = context;
        this.log = log;
        this.uri = uri;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        if (basePath == null || basePath.length() == 0) {
            excludedPath = null;
        } else if (basePath.startsWith("/")) {
            excludedPath = basePath;
        } else {
            excludedPath = new java.io.File(Environment.getExternalStorageDirectory(), basePath).getAbsolutePath();
        }
    }

    /**
     * The transfer category of the files, such as "photos.sync".
     */
    public abstract String getCategory();

    /**
     * Reports each file as progress and the number found on completion. Without the permission
     * to read the media, reports the error and finds nothing.
     */
    public final Iterable<File> extract(ContentProgress progress) {
        List<File> files = new ArrayList<File>();
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE},
                    selection, selectionArgs, MediaStore.MediaColumns.DATA);
        } catch (SecurityException e) {
            log.warn(TAG, "%s can't be read", e, getCategory());
            count = 0;
            progress.onError(e);
            return files;
        }
        if (cursor != null) {
            try {
                int total = cursor.getCount();
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    if (path == null || !new java.io.File(path).isFile()
                            || (excludedPath != null && path.startsWith(excludedPath + "/"))) {
                        continue;
                    }
                    File file = new File(path);
                    file.setSize(cursor.getLong(1));
                    files.add(file);
                    progress.onProgress(new ProgressInfo(cursor.getPosition() + 1, total));
                }
            } finally {
                cursor.close();
            }
        }
        count = files.size();
        log.debug(TAG, "%s: %d files", getCategory(), count);
        progress.onCategoryComplete(getCategory(), count);
        return files;
    }

    /**
     * The number of files the last extract found.
     */
    public final int getCount() {
        return count;
    }
}
