/*
 * Inserts rows into the fake MediaStore tables, each pointing at a real empty file in a temporary
 * folder. It then checks that the image, video, music and documents extractors each return only
 * the path meant for them. A second test registers a media provider whose queries all throw
 * SecurityException. It checks that the image extractor then returns nothing and reports the
 * exception through onError instead of throwing.
 */
package com.minonia.mct.sdk.content.extractors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.minonia.mct.sdk.transfer.File;
import com.minonia.testing.NoProgress;
import com.minonia.testing.TransferPhone;
import com.minonia.util.LogImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The media extractors list the phone's files of their kind from the MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class MediaExtractorTest {

    /**
     * Gives each inserted row a real file, so the _data paths exist on disk.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private static class Recorder extends NoProgress {
        final List<Exception> errors = new ArrayList<Exception>();
        long completed = -1;

        public void onError(Exception e) {
            errors.add(e);
        }

        public void onCategoryComplete(String category, long count) {
            completed = count;
        }
    }

    /**
     * Creates the file, then inserts a row with its path, a size of 1 and the given column/value
     * pairs, each value turned into a string; pairs are read two at a time, so an odd count of
     * arguments throws ArrayIndexOutOfBoundsException.
     */
    private String add(String table, String name, Object... columnsAndValues) throws Exception {
        String path = folder.newFile(name).getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_size", 1);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        context.getContentResolver().insert(Uri.parse("content://media/external/" + table), values);
        return path;
    }

    /**
     * Collects the paths in the order the extractor's result iterates them.
     */
    private static List<String> paths(MediaExtractor extractor, Recorder progress) {
        List<String> paths = new ArrayList<String>();
        for (File file : extractor.extract(progress)) {
            paths.add(file.getPath());
        }
        return paths;
    }

    @Test
    public void eachExtractorListsTheFilesOfItsKind() throws Exception {
        TransferPhone.registerProviders();
        String photo = add("images/media", "a.jpg");
        String video = add("video/media", "b.mp4");
        String song = add("audio/media", "c.mp3", "is_music", 1);
        // A non-music audio row, expected to be skipped by MusicExtractor.
        add("audio/media", "ring.ogg", "is_music", 0);
        String pdf = add("file", "d.pdf", "mime_type", "application/pdf");
        // A jpeg in the files table, expected to be skipped by DocumentsExtractor even though it
        // is a file row.
        add("file", "e.jpg", "mime_type", "image/jpeg");

        LogImpl log = new LogImpl();
        // One recorder is shared by all four extractors, so completed ends holding the count from
        // the last one, the documents run.
        Recorder progress = new Recorder();
        assertEquals(List.of(photo), paths(new ImageExtractor(context, log), progress));
        assertEquals(List.of(video), paths(new VideoExtractor(context, "repository", log), progress));
        assertEquals(List.of(song), paths(new MusicExtractor(context, "repository", log), progress));
        DocumentsExtractor documents = new DocumentsExtractor(context, log);
        assertEquals(List.of(pdf), paths(documents, progress));
        assertEquals(1, documents.getCount());
        assertEquals(1, progress.completed);
    }

    /** A media provider refusing every query, as without the permission to read storage. */
    public static class DeniedProvider extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * Every query throws, so any extractor reading this authority sees SecurityException on
         * its first query.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            throw new SecurityException("Permission denial: reading media");
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void deniedMediaIsReportedAsAnErrorNotACrash() {
        Robolectric.buildContentProvider(DeniedProvider.class).create("media");
        Recorder progress = new Recorder();

        assertFalse(new ImageExtractor(context, new LogImpl()).extract(progress).iterator().hasNext());
        assertTrue(progress.errors.get(0) instanceof SecurityException);
    }
}
