package com.minonia.mct.sdk.content.extraction.exceptions;

/**
 * A message store could not read or write the phone's messages, call log or settings.
 */
public class MessageException extends Exception {

	public MessageException(String message) {
		super(message);
	}

	public MessageException(Throwable cause) {
		super(cause);
	}
}
