package com.minonia.mct.sdk.messaging.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.provider.Telephony.Mms;

import com.minonia.mct.sdk.messaging.MessagingNotification;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The WAP push receiver of the default messaging app role: an MMS notification (m-notification-ind)
 * is written to the MMS inbox with its sender, for the messaging app to download, and notified.
 */
public class PushReceiver extends BroadcastReceiver {

	private static final int MESSAGE_TYPE = 0x8C;
	private static final int NOTIFICATION_IND = 0x82;
	private static final int TRANSACTION_ID = 0x98;
	private static final int FROM = 0x89;
	private static final int MESSAGE_SIZE = 0x8E;
	private static final int CONTENT_LOCATION = 0x83;
	private static final int ADDRESS_PRESENT = 0x80;
	private static final int ADDRESS_TYPE_FROM = 137;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION.equals(intent.getAction())) {
			return;
		}
		byte[] pdu = intent.getByteArrayExtra("data");
		Map<Integer, int[]> headers = parseHeaders(pdu);
		int[] type = headers.get(MESSAGE_TYPE);
		if (type == null || (pdu[type[0]] & 0xFF) != NOTIFICATION_IND) {
			return;
		}

		ContentValues values = new ContentValues();
		values.put(Mms.MESSAGE_BOX, Mms.MESSAGE_BOX_INBOX);
		values.put(Mms.MESSAGE_TYPE, NOTIFICATION_IND);
		values.put(Mms.TRANSACTION_ID, text(pdu, headers.get(TRANSACTION_ID)));
		values.put(Mms.CONTENT_LOCATION, text(pdu, headers.get(CONTENT_LOCATION)));
		values.put(Mms.MESSAGE_SIZE, number(pdu, headers.get(MESSAGE_SIZE)));
		values.put(Mms.DATE, System.currentTimeMillis() / 1000L);
		values.put(Mms.READ, 0);
		values.put(Mms.SEEN, 0);
		Uri uri = context.getContentResolver().insert(Mms.Inbox.CONTENT_URI, values);

		String from = from(pdu, headers.get(FROM));
		if (from != null) {
			ContentValues address = new ContentValues();
			address.put(Mms.Addr.ADDRESS, from);
			address.put(Mms.Addr.TYPE, ADDRESS_TYPE_FROM);
			address.put(Mms.Addr.CHARSET, 106);
			context.getContentResolver().insert(
					Uri.parse("content://mms/" + uri.getLastPathSegment() + "/addr"), address);
		}
		new MessagingNotification(context).notifyNewMessage(uri);
	}

	/**
	 * The well-known headers of the PDU: field to the bounds of its value.
	 */
	private static Map<Integer, int[]> parseHeaders(byte[] pdu) {
		Map<Integer, int[]> headers = new HashMap<Integer, int[]>();
		int i = 0;
		while (i < pdu.length && (pdu[i] & 0x80) != 0) {
			int[] value = value(pdu, i + 1);
			headers.put(pdu[i] & 0xFF, value);
			i = value[2];
		}
		return headers;
	}

	/**
	 * Start, end and next position of the WSP value at i: a length-prefixed value, a text up to
	 * its NUL, or a one-byte short integer.
	 */
	private static int[] value(byte[] pdu, int i) {
		int b = pdu[i] & 0xFF;
		if (b == 31) {
			int length = 0;
			do {
				b = pdu[++i] & 0xFF;
				length = (length << 7) | (b & 0x7F);
			} while ((b & 0x80) != 0);
			return new int[] {i + 1, i + 1 + length, i + 1 + length};
		}
		if (b < 31) {
			return new int[] {i + 1, i + 1 + b, i + 1 + b};
		}
		if (b < 128) {
			int end = i;
			while (end < pdu.length && pdu[end] != 0) {
				end++;
			}
			return new int[] {b == 0x7F ? i + 1 : i, end, end + 1};
		}
		return new int[] {i, i + 1, i + 1};
	}

	private static String text(byte[] pdu, int[] value) {
		return value == null ? null : new String(pdu, value[0], value[1] - value[0], StandardCharsets.UTF_8);
	}

	private static long number(byte[] pdu, int[] value) {
		long number = 0;
		if (value == null) {
			return number;
		}
		for (int i = value[0]; i < value[1]; i++) {
			number = (number << 8) | (pdu[i] & 0xFF);
		}
		return number;
	}

	/**
	 * The sender's address without its "/TYPE=" suffix, or null when the PDU gives none.
	 */
	private static String from(byte[] pdu, int[] value) {
		if (value == null || (pdu[value[0]] & 0xFF) != ADDRESS_PRESENT) {
			return null;
		}
		int[] text = value(pdu, value[0] + 1);
		if ((pdu[value[0] + 1] & 0xFF) < 32) {
			// Value-length Char-set Text-string
			text = value(pdu, value(pdu, text[0])[2]);
		}
		String address = text(pdu, text);
		int type = address.indexOf("/TYPE=");
		return type == -1 ? address : address.substring(0, type);
	}
}
