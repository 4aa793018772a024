/*
 * Runs the exports of MctMessagesUtil against the fake SMS, MMS and call log providers that
 * TransferPhone registers under Robolectric. Each test fills those providers with rows and exports
 * them into a Result. It then either reads the written JSON back or, for SMS, imports the file
 * twice into a freshly registered, empty phone. The SMS case also checks that a repeated import
 * adds nothing, and the MMS case checks that an attachment's bytes end up in the zip built from
 * the Result's attachment folder.
 */
package com.minonia.mct.sdk.content.extraction.messages;

import static com.minonia.testing.TransferPhone.insert;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.minonia.mct.sdk.ZipUtils;
import com.minonia.storage.factory.impl.FileOutputStreamFactoryImpl;
import com.minonia.storage.io.StreamOutputCollection;
import com.minonia.testing.TransferPhone;
import com.minonia.util.LogImpl;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Export of SMS, MMS and call log to the category files, and SMS import without duplicates. */
@RunWith(RobolectricTestRunner.class)
public class MctMessagesUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Keeps every reported error and the count given to onComplete; completed starts at -1 so a
     * test can tell a missing onComplete from a real count of 0.
     */
    private static class Recorder implements MctMessagesUtil.ProgressListener {
        final List<Exception> errors = new ArrayList<Exception>();
        int completed = -1;

        public void onProgress(int current, int total) {
        }

        public void onError(Exception e) {
            errors.add(e);
        }

        public void onComplete(int count) {
            completed = count;
        }

        public void onCancelled(int count) {
        }
    }

    private MctMessagesUtil messagesUtil() {
        return new MctMessagesUtil(context, new LogImpl(),
                new FileOutputStreamFactoryImpl(new StreamOutputCollection()));
    }

    @Test
    public void smsExportThenImportGivesTheSameMessagesOnce() throws Exception {
        TransferPhone.registerProviders();
        insert(context, "content://sms", "address", "+15550001", "body", "hello", "type", 1, "date", 1000L, "thread_id", 4);
        insert(context, "content://sms", "address", "+15550002", "body", "bye", "type", 2, "date", 2000L, "thread_id", 5);
        // A draft (type 3) with no thread id; the export count of 2 and the final rows show it is
        // expected to be left out.
        insert(context, "content://sms", "address", "+15550002", "body", "draft", "type", 3, "date", 3000L);
        Result exported = new Result(context);
        Recorder export = new Recorder();
        assertEquals(2, messagesUtil().exportSmsMessages(exported, "sms.sync", export));
        String file = exported.getFile("sms.sync").getAbsolutePath();

        TransferPhone.registerProviders(); // the empty target phone
        MctMessagesUtil target = messagesUtil();
        Recorder first = new Recorder();
        // The import reads the exported file through a Result built from its path alone, with the
        // other three string arguments empty.
        target.importSms(new Result("", file, "", ""), first, () -> false);
        Recorder second = new Recorder();
        // Importing the same file again must report 0 completed, so rows already on the phone are
        // not written twice.
        target.importSms(new Result("", file, "", ""), second, () -> false);

        assertTrue(export.errors.isEmpty() && first.errors.isEmpty() && second.errors.isEmpty());
        assertEquals(2, first.completed);
        assertEquals(0, second.completed);
        List<String> expected = new ArrayList<String>();
        expected.add("+15550001|hello|1|1000");
        expected.add("+15550002|bye|2|2000");
        // Rows are ordered by date and joined as address|body|type|date; only the two exported
        // messages appear, once each.
        assertEquals(expected, TransferPhone.rows(context, "content://sms", "date", "address", "body", "type", "date"));
    }

    @Test
    public void mmsExportWritesTheAttachmentIntoTheZip() throws Exception {
        TransferPhone.registerProviders();
        // The addr and part URIs below use id 1, the id this first MMS row is expected to get.
        insert(context, "content://mms", "msg_box", 1, "date", 1700000000L, "date_sent", 1699999990L, "sub", "trip");
        insert(context, "content://mms/1/addr", "address", "+15550001", "type", 137);
        insert(context, "content://mms/1/part", "ct", "text/plain", "text", "look");
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        Uri part = insert(context, "content://mms/1/part", "ct", "image/jpeg", "cl", "photo.jpg");
        // The shadow resolver returns these bytes when the export opens the image part's URI, so
        // they are what should reach the attachment folder.
        shadowOf(resolver).registerInputStream(part, new ByteArrayInputStream(picture));

        Result result = new Result(context);
        assertEquals(1, messagesUtil().exportMmsMessages(result, "mms.sync", new Recorder()));
        // The test, not the export, zips the attachment folder; a count of 1 means only the image
        // became a file, while the text part is read back as the body below.
        assertEquals(1, ZipUtils.zip(result.getAttachmentDirectory(), result.getAttachmentsZip()));

        JSONObject message = new JSONObject(FileUtils.readFileToString(result.getFile("mms.sync"), StandardCharsets.UTF_8))
                .getJSONArray("messages").getJSONObject(0);
        assertEquals("+15550001", message.getString("address"));
        assertEquals("look", message.getString("body"));
        // Only the file name of the recorded location is kept, since the zip entry is matched by
        // the end of its name.
        String attachment = new File(message.getJSONArray("attachments").getJSONObject(0)
                .getString("location")).getName();
        ZipFile zip = new ZipFile(result.getAttachmentsZip());
        Enumeration<? extends ZipEntry> entries = zip.entries();
        ZipEntry entry = entries.nextElement();
        assertTrue(entry.getName().endsWith(attachment));
        assertArrayEquals(picture, IOUtils.toByteArray(zip.getInputStream(entry)));
        zip.close();
    }

    @Test
    public void callLogExportWritesEachCall() throws Exception {
        TransferPhone.registerProviders();
        insert(context, "content://call_log/calls", "number", "+15550001", "date", 1000L, "duration", 60, "type", 1);
        insert(context, "content://call_log/calls", "number", "+15550002", "date", 2000L, "duration", 0, "type", 3);

        Result result = new Result(context);
        assertEquals(2, messagesUtil().exportCallLogs(result, "calllogs.sync", new Recorder()));

        // The call log is written under the same top-level messages array as the message files,
        // with the number stored under address.
        JSONObject first = new JSONObject(FileUtils.readFileToString(result.getFile("calllogs.sync"), StandardCharsets.UTF_8))
                .getJSONArray("messages").getJSONObject(0);
        assertEquals("+15550001", first.getString("address"));
        assertEquals(60, first.getLong("duration"));
        assertEquals(1, first.getInt("type"));
        assertEquals(1000L, first.getLong("date"));
    }
}
