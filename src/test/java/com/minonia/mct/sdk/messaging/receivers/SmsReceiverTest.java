/*
 * Queues one SMS through SmsMessageSender and idles the main looper so it goes out through the
 * shadowed SmsManager. It then fires the part's sent PendingIntent with RESULT_OK and checks that
 * the stored row's type has become sent. All the fake provider's routes use one sms table, so the
 * final query on the queued path reads the row the send updated.
 */
package com.minonia.mct.sdk.messaging.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;

import com.minonia.mct.sdk.messaging.SmsMessageSender;
import com.minonia.testing.FakeContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Collections;

/** A message queued by SmsMessageSender is sent by SmsReceiver and moved to the sent box. */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

    @Test
    public void queuedMessageIsSent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Only the numbered route is keyed, by _id; queued and inbox are unkeyed.
        FakeContentProvider.register("sms", "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER,"
                + " address TEXT, date INTEGER, read INTEGER, subject TEXT, body TEXT, type INTEGER,"
                + " status INTEGER, reply_path_present INTEGER, service_center TEXT)")
                .route("queued", "sms", null).route("inbox", "sms", null).route("#", "sms", "_id");

        // send does not finish on return. Idling the main looper lets the work it posted run
        // before the shadow's last send is read.
        new SmsMessageSender(context, new String[] {"5551234"}, "hello", -1L).send(0L);
        shadowOf(Looper.getMainLooper()).idle();

        // Even a one-part body goes out as a multipart send, so the multipart params hold it: one
        // part, "hello".
        ShadowSmsManager.TextMultipartParams sent =
                shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("5551234", sent.getDestinationAddress());
        assertEquals(Collections.singletonList("hello"), sent.getParts());
        // the radio reports the part sent
        sent.getSentIntents().get(0).send(Activity.RESULT_OK);
        // A second idle lets the sent result be handled before the row is read. Without it the
        // row's type may not have changed yet.
        shadowOf(Looper.getMainLooper()).idle();
        // The table holds only this message, so moveToFirst on the unkeyed queued path lands on
        // it.
        Cursor row = context.getContentResolver().query(Uri.parse("content://sms/queued"),
                new String[] {Sms.TYPE}, null, null, null);
        row.moveToFirst();
        assertEquals(Sms.MESSAGE_TYPE_SENT, row.getInt(0));
        row.close();
    }
}
