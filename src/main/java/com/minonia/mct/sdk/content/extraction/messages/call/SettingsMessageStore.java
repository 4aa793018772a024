package com.minonia.mct.sdk.content.extraction.messages.call;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.Settings;

import com.bridato.lcc.mm.model.Message;
import com.minonia.mct.sdk.content.extraction.messages.ClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.Column;
import com.minonia.util.Log;

import java.util.List;

/**
 * The system settings of the phone (Settings.System) as a message store: a message is one setting,
 * its subject the name and its body the value. The settings category itself travels as the
 * Settings JSON, which the settings message stands for.
 */
public class SettingsMessageStore extends ClientMessageStore {

	public static final Column NAME = new Column("name");
	public static final Column VALUE = new Column("value");

	public SettingsMessageStore(Log log, ContentResolver contentResolver, int sdkVersion, int maxBytes) {
		super(log, contentResolver, sdkVersion, maxBytes, Settings.System.CONTENT_URI);
	}

	/** The message that stands for the settings category; it carries no setting. */
	public Message getSettingsMessage() {
		return new Message();
	}

	@Override
	protected ContentValues toValues(Message message) {
		ContentValues values = new ContentValues();
		values.put(NAME.columnName, message.getSubject());
		values.put(VALUE.columnName, message.getBody());
		return values;
	}

	@Override
	public List<Long> findMatching(Message message, long tolerance) {
		return findIds(NAME.columnName + "=? AND " + VALUE.columnName + "=?", message.getSubject(), message.getBody());
	}
}
