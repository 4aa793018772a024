package com.minonia.mct.sdk.content.extraction.messages;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.bridato.lcc.mm.model.Attachment;
import com.bridato.lcc.mm.model.Message;
import com.minonia.mct.sdk.content.extraction.exceptions.MessageException;
import com.minonia.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A message table of the phone (SMS, MMS, call log, settings): counts and finds its rows, turns
 * messages to and from JSON, and adds messages as rows, written in batches of up to maxBytes and
 * on commit.
 */
public abstract class ClientMessageStore {

	protected final Log log;
	protected final ContentResolver contentResolver;
	protected final int sdkVersion;
	private final Uri uri;
	private final int maxBytes;
	private final ArrayList<ContentValues> pending = new ArrayList<ContentValues>();
	private int pendingBytes = 0;

	protected ClientMessageStore(Log log, ContentResolver contentResolver, int sdkVersion, int maxBytes, Uri uri) {
		this.log = log;
		this.contentResolver = contentResolver;
		this.sdkVersion = sdkVersion;
		this.maxBytes = maxBytes;
		this.uri = uri;
	}

	/** The selection of the rows that are exported; null for all. */
	protected String getExportSelection() {
		return null;
	}

	/** The row that stores the message. */
	protected abstract ContentValues toValues(Message message);

	/** The ids of the rows that hold the message, dated within tolerance (in the table's date unit). */
	public abstract List<Long> findMatching(Message message, long tolerance);

	/** The number of rows, all of them or the exported ones. */
	public int getCount(boolean all) throws MessageException {
		final Cursor c;
		try {
			c = contentResolver.query(uri, new String[] {"_id"}, all ? null : getExportSelection(), null, null);
		} catch (SecurityException e) {
			throw new MessageException(e);
		}
		if (c == null) {
			throw new MessageException("No cursor for " + uri);
		}
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	protected final List<Long> findIds(String selection, String... args) {
		List<Long> ids = new ArrayList<Long>();
		Cursor c = contentResolver.query(uri, new String[] {"_id"}, selection, args, null);
		if (c != null) {
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
			}
			c.close();
		}
		return ids;
	}

	/** The ids of the rows with the message's address and type, dated within tolerance. */
	protected final List<Long> findByAddressTypeDate(Column address, Column type, Column date, Message message,
			long tolerance) {
		return findIds(address.columnName + "=? AND " + type.columnName + "=? AND "
						+ date.columnName + " BETWEEN ? AND ?",
				message.getAddress(), String.valueOf(message.getType()),
				String.valueOf(message.getDate() - tolerance), String.valueOf(message.getDate() + tolerance));
	}

	public JSONObject toJson(Message message) throws MessageException {
		try {
			JSONObject json = new JSONObject();
			json.put("address", message.getAddress());
			json.put("subject", message.getSubject());
			json.put("body", message.getBody());
			json.put("type", message.getType());
			json.put("date", message.getDate());
			json.put("date_sent", message.getDateSent());
			json.put("thread_id", message.getThreadId());
			json.put("duration", message.getDuration());
			if (!message.getAttachments().isEmpty()) {
				JSONArray attachments = new JSONArray();
				for (Attachment att : message.getAttachments()) {
					attachments.put(new JSONObject().put("location", att.getLocation())
							.put("content_type", att.getContentType()).put("name", att.getName()));
				}
				json.put("attachments", attachments);
			}
			return json;
		} catch (JSONException e) {
			throw new MessageException(e);
		}
	}

	public Message fromJson(JSONObject json) throws JSONException {
		Message message = new Message();
		message.setAddress(json.optString("address", null));
		message.setSubject(json.optString("subject", null));
		message.setBody(json.optString("body", null));
		message.setType(json.getInt("type"));
		message.setDate(json.getLong("date"));
		message.setDateSent(json.optLong("date_sent"));
		message.setThreadId(json.optLong("thread_id"));
		message.setDuration(json.optLong("duration"));
		JSONArray attachments = json.optJSONArray("attachments");
		for (int i = 0; attachments != null && i < attachments.length(); i++) {
			JSONObject att = attachments.getJSONObject(i);
			message.getAttachments().add(new Attachment(att.optString("location", null),
					att.optString("content_type", null), att.optString("name", null)));
		}
		return message;
	}

	public void addMessage(Message message) throws MessageException {
		ContentValues values = toValues(message);
		pending.add(values);
		pendingBytes += values.toString().length();
		if (pendingBytes >= maxBytes) {
			commit();
		}
	}

	/** Writes the messages added since the last commit. */
	public void commit() throws MessageException {
		if (pending.isEmpty()) {
			return;
		}
		try {
			contentResolver.bulkInsert(uri, pending.toArray(new ContentValues[pending.size()]));
		} catch (SQLException e) {
			throw new MessageException(e);
		} finally {
			pending.clear();
			pendingBytes = 0;
		}
	}
}
