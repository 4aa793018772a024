/*
 * Builds one phone of a transfer test inside Robolectric. registerProviders creates SQL-backed
 * content providers for contacts, SMS, MMS, threads, call log and media, which insert, ringtone
 * and rows then fill and read through the app's ContentResolver. connect grants permissions and
 * initializes the SDK. It then wires Robolectric so that binding the transfer service returns the
 * binder the service's own onBind hands out, and runs the main looper until the connection
 * callback has delivered it. await keeps the main looper turning while a test polls for a
 * condition, because work posted to that looper only runs when it is idled.
 */
package com.minonia.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.MediaStore;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.transfer.utilities.TransferService;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.PeerToPeerRemoteStorageManager;
import com.minonia.storage.factory.impl.FileOutputStreamFactoryImpl;
import com.minonia.storage.io.StreamOutputCollection;
import com.minonia.util.LogImpl;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * One phone of a transfer pair in a Robolectric run: its content providers (contacts, sms, mms,
 * call log, media), and the app's SDK started as the app starts it (Mct.initialize, then
 * connectService for the transfer service).
 */
public class TransferPhone {

    /** Registers the phone's providers, empty. */
    public static void registerProviders() {
        // Contacts get raw contacts and a data table. The contacts view turns each structured-name
        // data row into a contact whose _id is the raw contact id and whose display_name is data1,
        // so a name row for raw contact 5 shows up as contact 5. Each route pairs a URI path under
        // the authority with a table, and for paths holding # the third argument names the column
        // tied to that number.
        FakeContentProvider.register("com.android.contacts",
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_name TEXT,"
                        + " account_type TEXT, deleted INTEGER DEFAULT 0)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER,"
                        + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT,"
                        + " data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT)",
                "CREATE VIEW contacts AS SELECT raw_contact_id AS _id, data1 AS display_name FROM data"
                        + " WHERE mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "'")
                .route("contacts", "contacts", null).route("raw_contacts", "raw_contacts", null)
                .route("raw_contacts/#", "raw_contacts", "_id").route("data", "data", null);
        // SMS rows live in one table, reached at the authority's root path.
        FakeContentProvider.register("sms", "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER,"
                + " address TEXT, date INTEGER, date_sent INTEGER, read INTEGER, seen INTEGER, status INTEGER,"
                + " type INTEGER, subject TEXT, body TEXT)").route("", "sms", null);
        // An MMS message is a pdu row. Its addresses and parts hang off it by msg_id and mid and
        // are reached under the message's number, while a single part is reached by its own _id.
        FakeContentProvider.register("mms",
                "CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, date_sent INTEGER,"
                        + " msg_box INTEGER, read INTEGER, seen INTEGER, sub TEXT, m_type INTEGER, ct_t TEXT)",
                "CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER)",
                "CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, cl TEXT, text TEXT)")
                .route("", "pdu", null).route("#/addr", "addr", "msg_id")
                .route("#/part", "part", "mid").route("part/#", "part", "_id");
        // Only the threadID path is routed, onto a table holding nothing but ids.
        FakeContentProvider.register("mms-sms", "CREATE TABLE threads (_id INTEGER PRIMARY KEY)")
                .route("threadID", "threads", null);
        FakeContentProvider.register("call_log", "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT,"
                + " date INTEGER, duration INTEGER, type INTEGER, new INTEGER)").route("calls", "calls", null);
        // All four media tables share these columns, so images, video, audio and plain files are
        // stored alike.
        String columns = " (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, is_music INTEGER, mime_type TEXT, title TEXT,"
                + " title_key TEXT, is_ringtone INTEGER, is_notification INTEGER)";
        // Audio is reachable under both the external and the internal volume, and the internal
        // path lands in the same audio table.
        FakeContentProvider.register("media", "CREATE TABLE images" + columns, "CREATE TABLE video" + columns,
                "CREATE TABLE audio" + columns, "CREATE TABLE files" + columns)
                .route("external/images/media", "images", null).route("external/video/media", "video", null)
                .route("external/audio/media", "audio", null).route("external/file", "files", null)
                .route("external/audio/media/#", "audio", "_id").route("internal/audio/media", "audio", null);
    }

    /** Adds a ringtone (a tone that is no music) to the phone's media; returns its URI. */
    public static Uri ringtone(Context context, String title) {
        // The ringtone is stored with is_music 0, is_ringtone 1 and an .ogg path under /ringtones,
        // and its title_key is the lower-cased title.
        Uri row = insert(context, "content://media/external/audio/media", "_data", "/ringtones/" + title + ".ogg",
                "title", title, "title_key", title.toLowerCase(), "is_music", 0, "is_ringtone", 1);
        // The returned URI is rebuilt on the platform's external audio URI with the inserted row's
        // id, so an insert answered with id 7 yields the external audio media URI ending in 7. The
        // media player is then given a 1000 ms duration with no preparation delay for that URI.
        Uri tone = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(row));
        // (Android's Ringtone opens it in a media player)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone.toString()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return tone;
    }

    /**
     * Grants the app the permissions the scan asks for, initializes Mct (leaving the excluded categories out of the
     * scan) and binds the transfer service, setting its compatibility version as the app does on
     * connecting; returns the service.
     */
    public static TransferServiceRemoteInterface connect(Application context, List<String> excluded)
            throws RemoteException {
        // Only reading contacts and SMS is granted, so a scan needing any other permission finds
        // it denied.
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
        LogImpl log = new LogImpl();
        // The SDK gets one remote storage manager, the peer-to-peer one, under the key "p2p".
        Map<String, RemoteStorageManager> managers = new HashMap<String, RemoteStorageManager>();
        managers.put("p2p", new PeerToPeerRemoteStorageManager(log));
        // The SDK writes through a file output stream factory and works in the app's cache
        // directory, with the excluded categories passed last.
        Mct.getInstance().initialize(context, log, managers, new FileOutputStreamFactoryImpl(new StreamOutputCollection()),
                context.getCacheDir().getAbsolutePath(), null, true, false, excluded);

        // Robolectric binds what the service's onBind hands out.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, TransferService.class),
                Robolectric.setupService(TransferService.class).onBind(new Intent(context, TransferService.class)));
        // A one-slot array carries the service out of the callback lambda, which can only capture
        // effectively final locals.
        final TransferServiceRemoteInterface[] bound = new TransferServiceRemoteInterface[1];
        // The callback does not run at once, because the connection is reported through the main
        // looper.
        Mct.getInstance().connectService(context, (connection, service) -> bound[0] = service);
        // Idling the main looper delivers the connection. Before this bound[0] is null, and it
        // stays null if binding failed, which makes the next line throw.
        shadowOf(Looper.getMainLooper()).idle();
        // setLocalVersion receives the version string the app sets on connecting.
        bound[0].setLocalVersion("14.3.0.0");
        return bound[0];
    }

    /** Waits, while the main looper runs, until the condition holds (at most two minutes). */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked before each wait, so one that is already true returns at once,
        // and the thread sleeps 20 ms between checks. An exception thrown by the condition ends
        // the wait and reaches the caller.
        for (long end = System.currentTimeMillis() + 120000; !condition.call(); Thread.sleep(20)) {
            // Once 120000 ms have passed, the assertion fails with the given description.
            assertTrue(what, System.currentTimeMillis() < end);
            // Idling runs the main looper's pending tasks, which the awaited work may depend on.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Inserts a row into a provider (column, value, column, value...); returns its URI. */
    public static Uri insert(Context context, String uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        // Arguments alternate column and value. An odd count makes the last column's value read
        // past the end and throw, and a column that is not a String fails the cast.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            // Every value is stored as its string form, so 0 becomes "0" and a null value becomes
            // "null".
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return context.getContentResolver().insert(Uri.parse(uri), values);
    }

    /** A provider's rows in the given order, "|" between the columns. */
    public static List<String> rows(Context context, String uri, String order, String... columns) {
        List<String> rows = new ArrayList<String>();
        // Only the named columns are asked for, with no selection, in the given sort order.
        Cursor c = context.getContentResolver().query(Uri.parse(uri), columns, null, null, order);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                // Columns are joined in the order asked for, so the columns title and is_music
                // give rows such as Tone|0.
                row.append(i > 0 ? "|" : "").append(c.getString(i));
            }
            rows.add(row.toString());
        }
        // The cursor is closed once all rows are read.
        c.close();
        return rows;
    }
}
