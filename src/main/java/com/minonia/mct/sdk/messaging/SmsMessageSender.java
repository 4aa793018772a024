package com.minonia.mct.sdk.messaging;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.provider.Telephony.Sms;
import android.util.Log;

import com.minonia.mct.sdk.content.extraction.messages.sms.SmsClientMessageStore;
import com.minonia.mct.sdk.messaging.android.mms.MmsException;
import com.minonia.mct.sdk.messaging.android.mms.ui.MessageSender;
import com.minonia.mct.sdk.messaging.db.SqliteWrapper;
import com.minonia.mct.sdk.messaging.receivers.SmsReceiver;

@SuppressLint("NewApi")
public class SmsMessageSender  implements MessageSender{

	/**
	 * Order matters: getServiceCenter reads the reply-path flag at index 0 and the service center
	 * at index 1.
	 */
	private static final String[] inboxProjection = new String[] {
		
		Telephony.Sms.Inbox.REPLY_PATH_PRESENT,
		Telephony.Sms.Inbox.SERVICE_CENTER
	};
	
	/**
	 * Address contact list.
	 */
	private final String[] dests;
	
	/**
	 * Message body of the SMS
	 */
	protected final String messageBody;
	
	/**
	 * Timestamp to send with the outgoing message
	 */
	protected long timestamp;
	
	/**
	 * Thread ID to send to
	 */
	protected final long threadId;
	
	protected final String serviceCenter;
	
	protected final int destCount ;
	protected final Context context; 

	public SmsMessageSender(Context context, String[] dests, String msgText, long threadId) {
		this.context = context;
		this.messageBody = msgText;

		// Copied so later changes to the caller's array do not affect sending; null gives
		// destCount 0, which makes sending throw.
		if (dests != null) {
			destCount = dests.length;
			this.dests = new String[destCount];
			System.arraycopy(dests, 0, this.dests, 0, destCount);
		} else {
			destCount = 0;
			this.dests = null;
		}
		// Taken once, so every destination gets the same date.
		this.timestamp = System.currentTimeMillis();
		this.threadId  = threadId;
		// Construction queries the inbox for this thread.
		this.serviceCenter = getServiceCenter(this.threadId);
	}

	/**
	 * Queues the message for every destination.
	 *
	 * @param token not used
	 * @return always false
	 */
	@Override
	public boolean send(long token) throws MmsException {
		return queueMessages();
	}


	private boolean queueMessages() throws MmsException {
		// Throws before any row is inserted.
		if (messageBody == null || destCount == 0) {
			throw new MmsException("Null message body or dest.");
		}
		
		PreferenceManager.getDefaultSharedPreferences(context);

		// One queued row per destination; a SQLiteException on one row is handled and the loop
		// continues with the rest.
		for(int i = 0; i < destCount; i++) {
			try {
				Log.v("SmsMessageSender", "queueMessage mDests[i]: " + dests[i] + " mThreadId: " + threadId);
				ContentResolver resolver = context.getContentResolver();
				Uri uri = Uri.parse("content://sms/queued");
				String address = dests[i];
				String body = messageBody;
				Long date = timestamp;
				long threadId = this.threadId;
				ContentValues values = new ContentValues(7);
				
				values.put(Sms.ADDRESS, address);
				if (date != null) {
					values.put(Sms.DATE, date);
				}				
				values.put(SmsClientMessageStore.READ.columnName, 1);
				values.put(Sms.SUBJECT, (String) null);
				values.put(Sms.BODY, body);
				// A threadId of -1 leaves thread_id out of the row.
				if (threadId != -1L) {
					values.put(Sms.THREAD_ID, threadId);
				}
				resolver.insert(uri, values);
			} catch (SQLiteException e) {
				Log.e("SmsMessageSender", "queueMessage SQLiteException", e);
				SqliteWrapper.handleSQLiteException(e);
			}
		}
		
		// A single explicit broadcast to SmsReceiver after all rows are queued.
		context.sendBroadcast(new Intent("com.android.mms.transaction.SEND_MESSAGE", 
				null, context, SmsReceiver.class));
		return false;
	}
	
	/**
	 * Moves the message to the given box, updates its read flag and status.
	 * Returns true if exactly one row was updated.
	 */
	public static boolean updateMessageBoxAndStatus(Context context, Uri msgUri, 
			int boxId, int status) {
		if (msgUri != null) {
			
			boolean markAsUnread;
			boolean markAsRead;
			// Inbox and draft leave the read flag untouched; an unknown box returns false without
			// updating.
			switch (boxId) {
			case Sms.MESSAGE_TYPE_INBOX:
			case Sms.MESSAGE_TYPE_DRAFT:
				markAsRead = false;
				markAsUnread = false;
				break;
			case Sms.MESSAGE_TYPE_SENT:
			case Sms.MESSAGE_TYPE_OUTBOX:
				markAsRead = true;
				markAsUnread = false;
				break;
			case Sms.MESSAGE_TYPE_FAILED:
			case Sms.MESSAGE_TYPE_QUEUED:
				markAsRead = false;
				markAsUnread = true;
				break;
				default:
					return false;
			}
			
			ContentValues values = new ContentValues(3);

			values.put(SmsClientMessageStore.TYPE.columnName, boxId);
			if (markAsUnread) {
				values.put(SmsClientMessageStore.READ.columnName, 0);
			} else if (markAsRead) {
				values.put(SmsClientMessageStore.READ.columnName, 1);
			}
			values.put(SmsClientMessageStore.STATUS.columnName, status);
			int rowCount = SqliteWrapper.update(context, 
					context.getContentResolver(), 
					msgUri,
					values, null, null);
			// Zero or several updated rows both count as failure.
			return (rowCount == 1)? true : false;
		}
		return false;
	}

	/**
	 * Returns the service center of the latest received SMS in the thread,
	 * if its reply path is present.
	 */
	private String getServiceCenter(long threadId) { 
		Cursor cursor = null;
		try {
			// Sorted newest first, so only the latest received message in the thread is checked.
			cursor = SqliteWrapper.query(context, 
					context.getContentResolver(), 
					Telephony.Sms.Inbox.CONTENT_URI,
					inboxProjection, "thread_id = " + threadId, null, "date DESC");
			if (cursor == null) {
				return null;
			}

			if (!cursor.moveToFirst()) {
				return null;
			}

			// check if reply path is present
			boolean isPathPresent = 1 == cursor.getInt(0);

			if (!isPathPresent) {
				return null;
			}

			return cursor.getString(1);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	

}
