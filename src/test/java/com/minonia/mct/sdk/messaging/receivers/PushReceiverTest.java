/*
 * Builds an MMS notification PDU by hand, hands it to PushReceiver as a WAP push delivery, and
 * reads back what landed in a fake MMS content provider: the pdu row, the sender's address row and
 * the posted notification. The provider is SQLite-backed, with two tables reached through the
 * routes registered below, so the queries at the end read the rows the receiver inserted.
 */
package com.minonia.mct.sdk.messaging.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.minonia.testing.FakeContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** An MMS notification push is written to the MMS inbox with its sender and notified. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    @Test
    public void notificationIndIsStoredAndNotified() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FakeContentProvider.register("mms",
                "CREATE TABLE pdu (_id INTEGER PRIMARY KEY, msg_box INTEGER, m_type INTEGER, tr_id TEXT,"
                        + " ct_l TEXT, m_size INTEGER, date INTEGER, read INTEGER, seen INTEGER)",
                "CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER,"
                        + " charset INTEGER)")
                .route("inbox", "pdu", null).route("pdu/#", "pdu", "_id").route("#/addr", "addr", "msg_id");

        // The PDU is written in order: a fixed header run, then the sender with a computed length
        // byte, more fixed fields, and finally the content location as a zero-terminated ASCII
        // string.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[] {(byte) 0x8C, (byte) 0x82, (byte) 0x98, 'T', '1', 0, (byte) 0x8D, (byte) 0x92});
        byte[] from = "+15551234/TYPE=PLMN".getBytes(StandardCharsets.US_ASCII);
        // The length byte counts the byte written after it, the address and the zero that opens
        // the next write. The address is 19 characters, so this writes 1 + 19 + 1 = 21.
        pdu.write(new byte[] {(byte) 0x89, (byte) (from.length + 2), (byte) 0x80});
        pdu.write(from);
        pdu.write(new byte[] {0, (byte) 0x8A, (byte) 0x80, (byte) 0x8E, 2, 0x10, 0,
                (byte) 0x88, 5, (byte) 0x81, 3, 9, 0x3A, (byte) 0x80, (byte) 0x83});
        // The trailing zero ends the string in the PDU; the stored ct_l asserted below has no
        // zero.
        pdu.write("http://mmsc/abc".getBytes(StandardCharsets.US_ASCII));
        pdu.write(0);

        // onReceive is called directly rather than broadcast, with the PDU in the intent's data
        // extra.
        new PushReceiver().onReceive(context, new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .putExtra("data", pdu.toByteArray()));

        // The location, size and transaction id must match what the PDU carried, and seen must be
        // 1.
        Cursor message = context.getContentResolver().query(Uri.parse("content://mms/pdu/1"),
                new String[] {"ct_l", "m_size", "tr_id", "seen"}, null, null, null);
        message.moveToFirst();
        assertEquals("http://mmsc/abc", message.getString(0));
        assertEquals(4096, message.getInt(1));
        assertEquals("T1", message.getString(2));
        assertEquals(1, message.getInt(3));
        message.close();
        // The stored address drops the /TYPE suffix the PDU carried. The type filter picks the
        // address row the test expects to hold the sender.
        Cursor address = context.getContentResolver().query(Uri.parse("content://mms/1/addr"),
                new String[] {"address"}, "type=137", null, null);
        address.moveToFirst();
        assertEquals("+15551234", address.getString(0));
        address.close();
        // Robolectric's shadow counts posted notifications; exactly one must be posted.
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).size());
    }
}
