package com.minonia.mct.sdk.messaging.android.mms.ui;

import com.minonia.mct.sdk.messaging.android.mms.MmsException;

/**
 * A message that can be sent.
 */
public interface MessageSender {

	boolean send(long token) throws MmsException;
}
