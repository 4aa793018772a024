/*
 * Runs the default-SMS-app side of messaging from three broadcasts. A delivered SMS has its parts
 * joined into one inbox row. SEND_MESSAGE makes it read the queued box oldest first and send each
 * row through SmsManager. Each send carries a sent-intent back to this receiver holding that row's
 * URI, and the row then moves to the outbox. When that intent fires, the radio's result code moves
 * the same row to sent or failed.
 */
package com.minonia.mct.sdk.messaging.receivers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.Collections;

import com.minonia.mct.sdk.messaging.SmsMessageSender;
import com.minonia.mct.sdk.messaging.db.SqliteWrapper;

/**
 * The SMS receiver of the default messaging app role: writes delivered SMS to the inbox, and on
 * SEND_MESSAGE (from SmsMessageSender) sends the queued messages and moves them to the outbox, then to
 * the sent or failed box once the radio reports the result.
 */
public class SmsReceiver extends BroadcastReceiver {

	static final String ACTION_SEND_MESSAGE = "com.android.mms.transaction.SEND_MESSAGE";

	/**
	 * Fired only by the PendingIntent built in sendQueuedMessages, whose data is the message row's
	 * URI.
	 */
	private static final String ACTION_MESSAGE_SENT = "com.minonia.mct.sdk.messaging.MESSAGE_SENT";

	private static final String[] QUEUED_PROJECTION = new String[] {Sms._ID, Sms.ADDRESS, Sms.BODY};

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Sms.Intents.SMS_DELIVER_ACTION.equals(intent.getAction())) {
			storeMessage(context, Sms.Intents.getMessagesFromIntent(intent));
		} else if (ACTION_SEND_MESSAGE.equals(intent.getAction())) {
			sendQueuedMessages(context);
		} else if (ACTION_MESSAGE_SENT.equals(intent.getAction())) {
			// The result code is the one the radio set on the sent PendingIntent: RESULT_OK gives
			// sent, any other code gives failed.
			SmsMessageSender.updateMessageBoxAndStatus(context, intent.getData(),
					getResultCode() == Activity.RESULT_OK ? Sms.MESSAGE_TYPE_SENT : Sms.MESSAGE_TYPE_FAILED,
					Sms.STATUS_NONE);
		}
	}

	/**
	 * The parts of one delivered message become one inbox row.
	 */
	private static void storeMessage(Context context, SmsMessage[] parts) {
		if (parts == null || parts.length == 0) {
			return;
		}
		StringBuilder body = new StringBuilder();
		for (SmsMessage part : parts) {
			body.append(part.getDisplayMessageBody());
		}
		SmsMessage first = parts[0];
		ContentValues values = new ContentValues();
		values.put(Sms.ADDRESS, first.getDisplayOriginatingAddress());
		// DATE is when this device received the message; DATE_SENT is the timestamp the message
		// itself carries.
		values.put(Sms.DATE, System.currentTimeMillis());
		values.put(Sms.DATE_SENT, first.getTimestampMillis());
		values.put(Sms.PROTOCOL, first.getProtocolIdentifier());
		values.put(Sms.READ, 0);
		values.put(Sms.SEEN, 0);
		values.put(Sms.REPLY_PATH_PRESENT, first.isReplyPathPresent() ? 1 : 0);
		values.put(Sms.SERVICE_CENTER, first.getServiceCenterAddress());
		values.put(Sms.BODY, body.toString());
		context.getContentResolver().insert(Sms.Inbox.CONTENT_URI, values);
	}

	private static void sendQueuedMessages(Context context) {
		Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
				Uri.parse("content://sms/queued"), QUEUED_PROJECTION, null, null, Sms.DATE + " ASC");
		if (cursor == null) {
			return;
		}
		try {
			SmsManager smsManager = SmsManager.getDefault();
			while (cursor.moveToNext()) {
				// Column indexes follow QUEUED_PROJECTION: 0 is _ID, 1 is address, 2 is body.
				Uri uri = ContentUris.withAppendedId(Sms.CONTENT_URI, cursor.getLong(0));
				ArrayList<String> parts = smsManager.divideMessage(cursor.getString(2));
				// Only the last part gets a sent intent, so a three-part message broadcasts once,
				// after part 2; the other slots stay null.
				ArrayList<PendingIntent> sentIntents = new ArrayList<>(Collections.<PendingIntent>nCopies(parts.size(), null));
				if (!parts.isEmpty()) {
					// The URI in the intent's data keeps each message's PendingIntent distinct,
					// even though every one uses request code 0.
					Intent sent = new Intent(ACTION_MESSAGE_SENT, uri, context, SmsReceiver.class);
					sentIntents.set(parts.size() - 1, PendingIntent.getBroadcast(context, 0, sent,
							PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
				}
				smsManager.sendMultipartTextMessage(cursor.getString(1), null,
						parts, sentIntents, null);
				// Set right after handing the parts to the radio; the later sent broadcast
				// overwrites this box.
				SmsMessageSender.updateMessageBoxAndStatus(context, uri,
						Sms.MESSAGE_TYPE_OUTBOX, Sms.STATUS_NONE);
			}
		} finally {
			cursor.close();
		}
	}
}
