/*
 * Fills a Robolectric phone with fixed content for scan and transfer tests. Each row goes in
 * through TransferPhone.insert, which takes a content URI followed by alternating column names and
 * values. Media rows also get real files, written by media, whose paths and sizes go into the
 * rows. The ringtone's row URI is reused for the ringtone and notification settings and for a
 * MediaPlayer entry.
 */
package com.minonia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.MediaStore;
import android.provider.Settings;

import org.apache.commons.io.FileUtils;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Random;

/**
 * A source phone's content for scan and transfer tests, in FakeContentProviders and files: two
 * contacts, two SMS, an MMS with a picture, two calls, ringtones, a red wallpaper (needs
 * {@code @Config(shadows = FakeWallpaperManager.class)}) and one photo, video, song and PDF.
 */
public class TestPhone {

    /** Fills the phone; the media files are made in the folder. */
    public static void fill(Context context, File mediaFolder) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        // Called before any insert below.
        TransferPhone.registerProviders();
        String[] names = {"Ada Lovelace", "Alan Turing"};
        for (int id = 1; id <= names.length; id++) {
            String name = names[id - 1];
            // Ids 1 and 2 link each raw contact to its name row and its phone row; the loop's
            // second pass gives Alan Turing, +15550002.
            TransferPhone.insert(context, "content://com.android.contacts/raw_contacts", "_id", id, "contact_id", id, "deleted", 0);
            TransferPhone.insert(context, "content://com.android.contacts/data", "raw_contact_id", id, "contact_id", id,
                    "mimetype", StructuredName.CONTENT_ITEM_TYPE, "data1", name, "data2", name.split(" ")[0],
                    "data3", name.split(" ")[1]);
            TransferPhone.insert(context, "content://com.android.contacts/data", "raw_contact_id", id, "contact_id", id,
                    "mimetype", Phone.CONTENT_ITEM_TYPE, "data1", "+1555000" + id, "data2", Phone.TYPE_MOBILE);
        }

        TransferPhone.insert(context, "content://sms", "address", "+15550001", "body", "hello", "type", 1, "date", 1000L, "thread_id", 4);
        TransferPhone.insert(context, "content://sms", "address", "+15550002", "body", "bye", "type", 2, "date", 2000L, "thread_id", 5);

        TransferPhone.insert(context, "content://mms", "msg_box", 1, "date", 1700000000L, "date_sent", 1699999990L, "sub", "trip");
        // The 1 in the path assumes the MMS inserted above got row id 1, so its address and parts
        // hang under that message.
        TransferPhone.insert(context, "content://mms/1/addr", "address", "+15550001", "type", 137);
        TransferPhone.insert(context, "content://mms/1/part", "ct", "text/plain", "text", "look");
        // The returned row URI is kept so that opening the part's content yields the registered
        // bytes.
        Uri part = TransferPhone.insert(context, "content://mms/1/part", "ct", "image/jpeg", "cl", "photo.jpg");
        shadowOf(resolver).registerInputStream(part, new ByteArrayInputStream(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3}));

        TransferPhone.insert(context, "content://call_log/calls", "number", "+15550001", "date", 1000L, "duration", 60, "type", 1);
        TransferPhone.insert(context, "content://call_log/calls", "number", "+15550002", "date", 2000L, "duration", 0, "type", 3);

        Bitmap wallpaper = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(0xFFFF0000);
        WallpaperManager.getInstance(context).setBitmap(wallpaper);

        Uri ringtone = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(
                media(context, mediaFolder, "audio/media", "ring.ogg", 1000, "is_music", 0, "title", "Ring")));
        // Gives MediaPlayer a 1000 ms duration and no preparation delay for this URI, so it can
        // play the ringtone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ringtone.toString()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Settings.System.putString(resolver, Settings.System.RINGTONE, ringtone.toString());
        Settings.System.putString(resolver, Settings.System.NOTIFICATION_SOUND, ringtone.toString());
        media(context, mediaFolder, "images/media", "IMG_1.jpg", 300000);
        media(context, mediaFolder, "video/media", "VID_1.mp4", 5000, "is_music", 0);
        media(context, mediaFolder, "audio/media", "song.mp3", 4000, "is_music", 1);
        media(context, mediaFolder, "file", "paper.pdf", 2000, "mime_type", "application/pdf");
    }

    private static Uri media(Context context, File folder, String table, String name, int size,
                              Object... columnsAndValues) throws Exception {
        File file = new File(folder, name);
        byte[] content = new byte[size];
        // Seeding with the size makes the bytes repeatable per size; the sizes used here all
        // differ.
        new Random(size).nextBytes(content);
        FileUtils.writeByteArrayToFile(file, content);
        // The row starts with the file's path and size, then the caller's pairs, e.g. ("is_music",
        // 0) gives _data, path, _size, 1000, is_music, 0.
        Object[] row = new Object[columnsAndValues.length + 4];
        row[0] = "_data";
        row[1] = file.getAbsolutePath();
        row[2] = "_size";
        row[3] = size;
        System.arraycopy(columnsAndValues, 0, row, 4, columnsAndValues.length);
        return TransferPhone.insert(context, "content://media/external/" + table, row);
    }

}
