package com.minonia.mct.sdk.content.extraction.messages.call;

import android.content.ContentResolver;

import com.minonia.util.Log;

/**
 * A second settings store; MctMessagesUtil makes one and uses none of it.
 */
public class SettingsWMessageStore extends SettingsMessageStore {

	public SettingsWMessageStore(Log log, ContentResolver contentResolver, int sdkVersion, int maxBytes) {
		super(log, contentResolver, sdkVersion, maxBytes);
	}
}
