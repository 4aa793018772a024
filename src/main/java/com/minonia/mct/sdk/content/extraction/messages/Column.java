package com.minonia.mct.sdk.content.extraction.messages;

/**
 * A column of a message table of the phone, named as the provider names it.
 */
public final class Column {

	public final String columnName;

	public Column(String columnName) {
		this.columnName = columnName;
	}
}
