/*
 * Adapts ILogging to the app's Log class, tagging every message with "DCLogging" and passing info,
 * debug and error calls, with or without an exception, to the matching Log methods.
 */
package com.minonia.dc;

import com.minonia.p2p.common.ILogging;
import com.minonia.util.Log;

public class DCLogging
		implements
		ILogging {

	static final String TAG = DCLogging.class.getSimpleName();

	private Log log;

	/**
	 * @param log
	 */
	public DCLogging(Log log) {
		this.log = log;
	}

	@Override
	public final void info(final String message) {
		log.i(TAG, message);
	}

	@Override
	public final void debug(final String message) {
		log.debug(TAG, message);
	}

	@Override
	public final void error(final String message) {
		log.error(TAG, message);
	}

	@Override
	public final void infoWithException(final String message, Exception ex) {
		log.i(TAG, message, ex);

	}

	@Override
	public final void debugWithException(final Exception ex) {
		// Logs only the exception, with an empty message.
		log.debug(TAG, "", ex);

	}
}
