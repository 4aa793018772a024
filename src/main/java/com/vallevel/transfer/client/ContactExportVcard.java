package com.vallevel.transfer.client;

import java.io.IOException;

/**
 * Walks the phone's contacts one by one and gives each as vCard bytes under its sync id.
 */
public interface ContactExportVcard {

	void open() throws IOException;

	int getCount();

	boolean hasNext();

	void moveToNext();

	long getSyncId();

	/**
	 * The current contact as a vCard, or null when it has no data.
	 */
	byte[] getData();

	void close();
}
