/*
 * Maps calls of the Android call log to and from Message. readCallLog turns a cursor row into a
 * Message with number, type, date and duration. toValues turns a Message back into a row for the
 * base class's batched insert, and findMatching looks for rows that already hold a call.
 */
package com.minonia.mct.sdk.content.extraction.messages.call;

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
 * The call log of the phone (content://call_log/calls): number, call type, date and duration.
 * Imported calls are not marked new.
 */
public class CallClientMessageStore extends ClientMessageStore {

	public static final Column NUMBER = new Column("number");
	public static final Column TYPE = new Column("type");
	public static final Column DATE = new Column("date");
	public static final Column DURATION = new Column("duration");
	public static final Column NEW = new Column("new");

	public CallClientMessageStore(Log log, ContentResolver contentResolver, int sdkVersion, int maxBytes) {
		super(log, contentResolver, sdkVersion, maxBytes, Uri.parse("content://call_log/calls"));
	}

	/**
	 * The column indexes come from the caller, so they are looked up once per cursor rather than
	 * per row; the cursor must already be on a row.
	 */
	public Message readCallLog(Cursor c, int durationColumn, int typeColumn, int numberColumn, int dateColumn) {
		Message message = new Message();
		message.setDuration(c.getLong(durationColumn));
		message.setType(c.getInt(typeColumn));
		message.setAddress(c.getString(numberColumn));
		message.setDate(c.getLong(dateColumn));
		return message;
	}

	@Override
	protected ContentValues toValues(Message message) {
		ContentValues values = new ContentValues();
		values.put(NUMBER.columnName, message.getAddress());
		values.put(TYPE.columnName, message.getType());
		values.put(DATE.columnName, message.getDate());
		values.put(DURATION.columnName, message.getDuration());
		values.put(NEW.columnName, 0);
		return values;
	}

	@Override
	public List<Long> findMatching(Message message, long tolerance) {
		// A call matches on number and type, with a date within tolerance on either side. For
		// example, date 1000 with tolerance 5 matches rows dated 995 to 1005, since BETWEEN is
		// inclusive.
		return findByAddressTypeDate(NUMBER, TYPE, DATE, message, tolerance);
	}
}
