/*
 * Each test builds a source phone in the providers TransferPhone registers and writes its data
 * with the same scan or export the source uses. It then registers the providers again to get an
 * empty target and restores the written files through RestoreManager, usually twice. Contacts,
 * messages, call log, settings and wallpaper are checked by reading the target's rows or system
 * values back. One Recorder serves as scan, export and restore listener and throws on any reported
 * error. A failed category therefore surfaces as an AssertionError carrying the cause, which the
 * broken-file test catches on purpose.
 */
package com.minonia.mct.sdk.content.restore;

import static com.minonia.testing.TransferPhone.insert;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.Settings.System;

import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.ZipUtils;
import com.minonia.mct.sdk.content.extraction.messages.MctMessagesUtil;
import com.minonia.mct.sdk.content.extraction.messages.Result;
import com.minonia.mct.sdk.content.extractors.AggregatedContactsExtractor;
import com.minonia.mct.sdk.content.extractors.settings.WallpaperIO;
import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.interfaces.TransferProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.containers.settings.Wifi;
import com.minonia.p2p.containers.settings.Wifis;
import com.minonia.storage.factory.impl.FileOutputStreamFactoryImpl;
import com.minonia.storage.io.StreamOutputCollection;
import com.minonia.testing.FakeWallpaperManager;
import com.minonia.testing.TransferPhone;
import com.minonia.util.LogImpl;
import com.vallevel.transfer.IPIMNotTransferredField;
import com.vallevel.transfer.IPIMPartiallyTransferredItem;
import com.vallevel.transfer.impl.ContactVcardImpl;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The files the source writes, restored by RestoreManager on an empty phone, give back the same
 * content, and a second restore of them writes nothing more.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeWallpaperManager.class)
public class RestoreManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /** Fails on any error reported by a scan, an export or a restore. */
    private static class Recorder implements TransferProgress, ContentProgress, MctMessagesUtil.ProgressListener {
        public void onStart() {
        }

        public void onCategoryStart(String category) {
        }

        public void onProgress(String category, ProgressInfo progressInfo) {
        }

        public void onCategoryEnd(String category) {
        }

        /**
         * Wrapping the exception keeps it as the cause, which
         * aBrokenContactsFileIsReportedAsFailed inspects.
         */
        public void onError(Exception e) {
            throw new AssertionError(e);
        }

        /**
         * Category errors carry the category name as the message and the exception as the cause.
         */
        public void onCategoryError(String category, Exception e) {
            throw new AssertionError(category, e);
        }

        public void onEnd() {
        }

        public void onProgress(ProgressInfo progressInfo) {
        }

        public void onComplete() {
        }

        public void onCategoryProgress(String category, ProgressInfo progressInfo) {
        }

        public void onCategoryComplete(String category, long count) {
        }

        public void onProgress(int current, int total) {
        }

        public void onComplete(int count) {
        }

        public void onCancelled(int count) {
        }
    }

    /**
     * A new MctMessagesUtil for each export or restore, writing through plain file output streams.
     */
    private MctMessagesUtil messagesUtil() {
        return new MctMessagesUtil(context, new LogImpl(), new FileOutputStreamFactoryImpl(new StreamOutputCollection()));
    }

    /**
     * Builds a RestoreManager, adds the categories in the given order and sets the callback last.
     * The tests read the target's data right after this returns, so they rely on the restore
     * having run by then. Only the vCard-mode test passes true, with a plain .vcf file; the others
     * pass false with the item list.
     */
    private void restore(boolean vcardMode, RestoreCategoryInfo... categories) {
        RestoreManager manager = new RestoreManager(context, new LogImpl(), messagesUtil(), "restore", () -> false);
        manager.setVcardRestore(vcardMode);
        for (RestoreCategoryInfo category : categories) {
            manager.addCategory(category);
        }
        manager.setProgressCallback(new Recorder());
    }

    /** The source phone's contacts, written as the contacts scan writes them. */
    private File exportContacts() throws Exception {
        TransferPhone.registerProviders();
        for (int id = 1; id <= 2; id++) {
            // Index 0 is empty so ids 1 and 2 pick the two names; splitting on the space gives
            // first and family name, e.g. id 2 gives Alan and Turing and the number +15550002.
            String[] name = new String[] {"", "Ada Lovelace", "Alan Turing"}[id].split(" ");
            insert(context, "content://com.android.contacts/data", "raw_contact_id", id, "contact_id", id, "mimetype",
                    StructuredName.CONTENT_ITEM_TYPE, "data1", name[0] + " " + name[1], "data2", name[0], "data3", name[1]);
            insert(context, "content://com.android.contacts/data", "raw_contact_id", id, "contact_id", id, "mimetype",
                    Phone.CONTENT_ITEM_TYPE, "data1", "+1555000" + id, "data2", Phone.TYPE_MOBILE);
        }
        // The scan writes contactsFile into the cache folder, which is the file returned and later
        // edited by the tests.
        new AggregatedContactsExtractor(context, new ContactVcardImpl(context, R.xml.a)).extract(new Recorder());
        return new File(context.getCacheDir(), RemoteStorageManager.contactsFile);
    }

    /** Each contact of the phone as "name|number". */
    private List<String> contacts() {
        // Keyed by raw_contact_id so each contact's rows fold into one entry; the TreeMap orders
        // the keys as strings, which matches numeric order for ids below 10.
        Map<String, String> contacts = new TreeMap<String, String>();
        // Rows are sorted by raw_contact_id then mimetype, and the name mimetype sorts before the
        // phone one, so e.g. "1|Ada Lovelace" then "1|+15550001" merge into "Ada
        // Lovelace|+15550001".
        for (String row : TransferPhone.rows(context, "content://com.android.contacts/data", "raw_contact_id, mimetype", "raw_contact_id", "data1")) {
            String[] parts = row.split("\\|");
            contacts.merge(parts[0], parts[1], (name, number) -> name + "|" + number);
        }
        return new ArrayList<String>(contacts.values());
    }

    @Test
    public void contactsComeBackWithThePartialOneListed() throws Exception {
        File list = exportContacts();
        // one more contact, from an older phone, with a birthday the import can't write
        String older = "<item id=\"3\"><![CDATA[BEGIN:VCARD\r\nVERSION:3.0\r\nN:Hopper;Grace;;;\r\nFN:Grace Hopper\r\n"
                + "TEL;TYPE=cell:+15550003\r\nBDAY:1906-12-09\r\nEND:VCARD\r\n]]></item></item-list>";
        // The extra item replaces the closing tag and brings its own, so the list still ends once
        // with </item-list>.
        FileUtils.writeStringToFile(list, FileUtils.readFileToString(list, StandardCharsets.UTF_8)
                .replace("</item-list>", older), StandardCharsets.UTF_8);

        TransferPhone.registerProviders(); // the empty target phone
        // The third argument is a folder path given only to the MMS category later; contacts have
        // none.
        RestoreCategoryInfo contacts = new RestoreCategoryInfo("contacts.sync", list.getPath(), null);
        restore(false, contacts);

        List<String> expected = List.of("Ada Lovelace|+15550001", "Alan Turing|+15550002", "Grace Hopper|+15550003");
        assertEquals(expected, contacts());
        // Only the added contact is expected to be partial, with its birthday as the first field
        // left out as NOT_SUPPORTED.
        assertEquals(1, RestoreManager.getPartiallyTransferredCount());
        IPIMPartiallyTransferredItem partial = RestoreManager.getPartiallyTransferred().get(0);
        IPIMNotTransferredField field = partial.getNotTransferredFields().get(0);
        assertEquals("Grace Hopper BIRTHDAY NOT_SUPPORTED", partial.getDisplayName() + " "
                + field.getField() + " " + field.getCause());

        // The same file restored again must leave the same three contacts, so existing ones are
        // not added twice.
        restore(false, contacts);
        assertEquals(expected, contacts());
    }

    @Test
    public void aBrokenContactsFileIsReportedAsFailed() throws Exception {
        File list = exportContacts();
        // The added item's closing tag is misspelt, so the list is no longer well-formed XML and
        // the restore is expected to report an error whose cause is an IOException.
        FileUtils.writeStringToFile(list, FileUtils.readFileToString(list, StandardCharsets.UTF_8)
                .replace("</item-list>", "<item id=\"3\">x</itm></item-list>"), StandardCharsets.UTF_8);

        TransferPhone.registerProviders();
        try {
            // Recorder turns the reported error into an AssertionError, caught below; if restore
            // returns without any report the test fails.
            restore(false, new RestoreCategoryInfo("contacts.sync", list.getPath(), null));
        } catch (AssertionError reported) {
            assertTrue(reported.getCause() instanceof IOException);
            return;
        }
        fail("the import was reported as done");
    }

    @Test
    public void vcardModeRestoresAPlainVcardFileOnce() throws Exception {
        // Pulls each CDATA body out of the exported list; joined, they form a plain vCard file
        // with no XML around it.
        Matcher item = Pattern.compile("<!\\[CDATA\\[(.*?)\\]\\]>", Pattern.DOTALL)
                .matcher(FileUtils.readFileToString(exportContacts(), StandardCharsets.UTF_8));
        StringBuilder vcards = new StringBuilder();
        while (item.find()) {
            vcards.append(item.group(1));
        }
        File vcf = new File(context.getCacheDir(), "contacts.sync.vcf");
        FileUtils.writeStringToFile(vcf, vcards.toString(), StandardCharsets.UTF_8);

        TransferPhone.registerProviders();
        RestoreCategoryInfo contacts = new RestoreCategoryInfo("contacts.sync", vcf.getPath(), null);
        // Two restores in vCard mode must still leave just two contacts.
        restore(true, contacts);
        restore(true, contacts);

        assertEquals(List.of("Ada Lovelace|+15550001", "Alan Turing|+15550002"), contacts());
    }

    @Test
    public void messagesComeBackWithTheirAttachmentOnce() throws Exception {
        TransferPhone.registerProviders();
        insert(context, "content://sms", "address", "+15550001", "body", "hello", "type", 1, "date", 1000L, "thread_id", 4);
        insert(context, "content://mms", "msg_box", 1, "date", 1700000000L, "date_sent", 1699999990L, "sub", "trip");
        insert(context, "content://mms/1/addr", "address", "+15550001", "type", 137);
        insert(context, "content://mms/1/part", "ct", "text/plain", "text", "look");
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        // The second part of MMS 1 is the image; its URI is where the shadow resolver serves the
        // picture bytes to the export.
        Uri part = insert(context, "content://mms/1/part", "ct", "image/jpeg", "cl", "photo.jpg");
        shadowOf(resolver).registerInputStream(part, new ByteArrayInputStream(picture));
        Result exported = new Result(context);
        messagesUtil().exportSmsMessages(exported, "sms.sync", new Recorder());
        messagesUtil().exportMmsMessages(exported, "mms.sync", new Recorder());
        // The attachments are zipped from the export's folder and unzipped into a separate folder,
        // which the MMS category receives as its third argument.
        ZipUtils.zip(exported.getAttachmentDirectory(), exported.getAttachmentsZip());
        File attachments = new File(context.getFilesDir(), "mms.sync.attachments");
        ZipUtils.unzip(exported.getAttachmentsZip(), attachments); // as the transfer handler does

        TransferPhone.registerProviders(); // the empty target phone
        insert(context, "content://mms-sms/threadID", "_id", 9);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Catches the bytes the restore writes for the target's image part, expected at part 2
        // since the restored text part comes first, as the part rows below show.
        shadowOf(resolver).registerOutputStream(Uri.parse("content://mms/part/2"), written);
        RestoreCategoryInfo sms = new RestoreCategoryInfo("sms.sync", exported.getFile("sms.sync").getPath(), null);
        RestoreCategoryInfo mms = new RestoreCategoryInfo("mms.sync", exported.getFile("mms.sync").getPath(),
                attachments.getPath());
        // SMS and MMS are restored together, twice, and each must appear once.
        restore(false, sms, mms);
        restore(false, sms, mms);

        assertEquals(List.of("+15550001|hello|1|1000"), TransferPhone.rows(context, "content://sms", "_id", "address", "body", "type", "date"));
        assertEquals(List.of("1|1700000000|trip"), TransferPhone.rows(context, "content://mms", "_id", "msg_box", "date", "sub"));
        // The image part's text is null; its bytes are checked through the captured output stream
        // instead.
        assertEquals(List.of("text/plain|look", "image/jpeg|null"), TransferPhone.rows(context, "content://mms/1/part", "_id", "ct", "text"));
        assertArrayEquals(picture, written.toByteArray());
    }

    @Test
    public void callLogComesBackOnce() {
        TransferPhone.registerProviders();
        insert(context, "content://call_log/calls", "number", "+15550001", "date", 1000L, "duration", 60, "type", 1);
        insert(context, "content://call_log/calls", "number", "+15550002", "date", 2000L, "duration", 0, "type", 3);
        Result exported = new Result(context);
        messagesUtil().exportCallLogs(exported, "calllogs.sync", new Recorder());

        TransferPhone.registerProviders(); // the empty target phone
        RestoreCategoryInfo calls = new RestoreCategoryInfo("calllogs.sync", exported.getFile("calllogs.sync").getPath(), null);
        // Both calls, one with duration 60 and type 1 and one with duration 0 and type 3, must
        // appear once after two restores.
        restore(false, calls);
        restore(false, calls);

        assertEquals(List.of("+15550001|1000|60|1", "+15550002|2000|0|3"),
                TransferPhone.rows(context, "content://call_log/calls", "_id", "number", "date", "duration", "type"));
    }

    @Test
    public void settingsAndWallpaperComeBackEachSetOnce() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFF0000);
        // The source wallpaper is a 4 by 3 opaque red bitmap set through the fake manager, then
        // scanned by WallpaperIO.
        WallpaperManager.getInstance(context).setBitmap(bitmap);
        WallpaperIO wallpaperIO = new WallpaperIO(context);
        wallpaperIO.extract(new Recorder());
        // a record as the source's sound scan writes it (its tone lookup needs a real phone)
        Wifis sound = new Wifis();
        sound.getWifiList().add(new Wifi());
        sound.getWifiList().get(0).putInt("mediavolume", 50);
        sound.getWifiList().get(0).putInt("screentimeout", 120000);
        sound.getWifiList().get(0).putFloat("screenfontsize", 0.85f);
        // Only the wallpaper and sound slots are filled; the sound record is a Wifis holding one
        // Wifi entry with volume as a percentage, timeout and font scale.
        Settings settings = new Settings(null, null, null, null, wallpaperIO.getWallpaper(), null, null, sound);
        Result exported = new Result(context);
        // Writes all of settings, wallpaper included, into the single settings.sync file that the
        // three categories below read.
        messagesUtil().exportSettings(exported, "settings.sync", new Recorder(), settings);

        // the target phone, with the settings the source answered kept in its database
        FakeWallpaperManager.reset();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The target starts with volume 0 and a 15000 ms timeout, different from the source's
        // values, so the checks below show the restore changed them.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        System.putInt(resolver, System.SCREEN_OFF_TIMEOUT, 15000);
        new DB(context).saveSettings(settings);
        String file = exported.getFile("settings.sync").getPath();
        // The same file is given under three categories, yet the wallpaper must be set only once.
        restore(false, new RestoreCategoryInfo("settings.sync", file, null),
                new RestoreCategoryInfo("wallpapers", file, null), new RestoreCategoryInfo("wifi", file, null));

        // Counts only the sets made after the reset above, so only those done by the restore.
        assertEquals(1, FakeWallpaperManager.getSystemWallpaperSets());
        assertEquals(0xFFFF0000, FakeWallpaperManager.getSystemWallpaper().getPixel(1, 1));
        // The stored 50 is a percentage of the maximum music volume, with integer division: a
        // maximum of 15 would give 50 * 15 / 100 = 7.
        assertEquals(50 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(120000, System.getInt(resolver, System.SCREEN_OFF_TIMEOUT));
        // Font scale is compared with a tolerance of 0.001 because it is a float.
        assertEquals(0.85f, System.getFloat(resolver, System.FONT_SCALE), 0.001f);
    }
}
