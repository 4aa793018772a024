package com.minonia.mct.sdk.messaging.services;

import android.app.IntentService;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.minonia.mct.sdk.messaging.MessagingUtils;
import com.minonia.mct.sdk.messaging.SmsMessageSender;
import com.minonia.mct.sdk.messaging.android.mms.MmsException;

/**
 * The respond-via-message service of the default messaging app role: sends the text of a
 * RESPOND_VIA_MESSAGE request (for example a quick reply to a call) to its recipients as SMS.
 */
public class NoConfirmationSendService extends IntentService {

	public NoConfirmationSendService() {
		super("NoConfirmationSendService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(intent.getAction())) {
			return;
		}
		String message = intent.getStringExtra(Intent.EXTRA_TEXT);
		String[] recipients = MessagingUtils.getRecipients(intent.getData());
		if (TextUtils.isEmpty(message) || recipients.length == 0) {
			return;
		}
		try {
			new SmsMessageSender(this, recipients, message, -1L).send(0L);
		} catch (MmsException e) {
			Log.e("NoConfirmationSendService", "Failed to send the message", e);
		}
	}
}
