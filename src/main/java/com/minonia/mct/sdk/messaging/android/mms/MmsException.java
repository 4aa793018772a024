package com.minonia.mct.sdk.messaging.android.mms;

/**
 * Thrown when a message cannot be queued for sending.
 */
public class MmsException extends Exception {

	private static final long serialVersionUID = 1L;

	public MmsException(String message) {
		super(message);
	}
}
