/*
 * Converts between rows of the phone's SMS provider and Message objects. readSmsMessage fills a
 * Message from a cursor row using column indexes the caller supplies, and toValues builds the row
 * to insert for an imported Message. findMatching hands duplicate detection to the base class,
 * keyed on address, type and date. Export leaves out rows of types 3, 4, 5 and 6. date_sent is
 * read and written only when sdkVersion is at least DATE_SENT_SDK.
 */
package com.minonia.mct.sdk.content.extraction.messages.sms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bridato.lcc.mm.model.Message;
import com.minonia.mct.sdk.content.extraction.messages.ClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.Column;
import com.minonia.util.Log;

import java.util.List;

/**
 * The SMS of the phone (content://sms). Imported messages are marked read and seen; their thread
 * is the one given, or (-1) the one the provider finds for the address.
 */
public class SmsClientMessageStore extends ClientMessageStore {

	/**
	 * Column names of the SMS provider, shared by the queries and by the values built in toValues.
	 */
	public static final Column ADDRESS = new Column("address");
	public static final Column BODY = new Column("body");
	public static final Column SUBJECT = new Column("subject");
	public static final Column TYPE = new Column("type");
	public static final Column DATE = new Column("date");
	public static final Column DATE_SENT = new Column("date_sent");
	public static final Column THREAD_ID = new Column("thread_id");
	public static final Column READ = new Column("read");
	public static final Column SEEN = new Column("seen");
	public static final Column STATUS = new Column("status");

	/** date_sent exists from Android 4.0 (API 14). */
	private static final int DATE_SENT_SDK = 14;

	/**
	 * Widened from the constructor's int; -1 means no thread_id is put, so the provider picks the
	 * thread.
	 */
	private final long threadId;

	public SmsClientMessageStore(Log log, ContentResolver contentResolver, int sdkVersion, int maxBytes, int threadId) {
		super(log, contentResolver, sdkVersion, maxBytes, Uri.parse("content://sms"));
		this.threadId = threadId;
	}

	@Override
	protected String getExportSelection() {
		// A NOT IN filter on the type column, so rows of any other type value, including ones not
		// listed, are exported.
		return TYPE.columnName + " NOT IN (3,4,5,6)";
	}

	public Message readSmsMessage(Cursor c, int subjectColumn, int bodyColumn, int typeColumn,
			int addressColumn, int dateColumn, int dateSentColumn, int threadColumn) {
		Message message = new Message();
		message.setSubject(c.getString(subjectColumn));
		message.setBody(c.getString(bodyColumn));
		message.setType(c.getInt(typeColumn));
		message.setAddress(c.getString(addressColumn));
		message.setDate(c.getLong(dateColumn));
		// Below API 14 the date_sent column is not read, so dateSentColumn is ignored there.
		if (sdkVersion >= DATE_SENT_SDK) {
			message.setDateSent(c.getLong(dateSentColumn));
		}
		message.setThreadId(c.getLong(threadColumn));
		return message;
	}

	@Override
	protected ContentValues toValues(Message message) {
		ContentValues values = new ContentValues();
		values.put(ADDRESS.columnName, message.getAddress());
		values.put(BODY.columnName, message.getBody());
		values.put(SUBJECT.columnName, message.getSubject());
		values.put(TYPE.columnName, message.getType());
		values.put(DATE.columnName, message.getDate());
		if (sdkVersion >= DATE_SENT_SDK) {
			values.put(DATE_SENT.columnName, message.getDateSent());
		}
		// With threadId 7 every imported row goes into thread 7; with -1 the key is left out.
		if (threadId != -1) {
			values.put(THREAD_ID.columnName, threadId);
		}
		// Set on every import, whatever read state the Message carries.
		values.put(READ.columnName, 1);
		values.put(SEEN.columnName, 1);
		return values;
	}

	@Override
	public List<Long> findMatching(Message message, long tolerance) {
		// The tolerance is passed through unchanged to the base class's match on these three
		// columns.
		return findByAddressTypeDate(ADDRESS, TYPE, DATE, message, tolerance);
	}
}
