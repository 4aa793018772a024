package com.minonia.mct.sdk.messaging;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * Helpers of the default messaging app role: the SMS app that was the default before this one,
 * message dates and the recipients of sms:/smsto:/mms:/mmsto: addresses.
 */
public final class MessagingUtils {

	private static final String DEFAULT_SMS_PACKAGE = "default_sms_package";

	private MessagingUtils() {
	}

	public static void saveDefaultSmsPackage(Context context, String packageName) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(DEFAULT_SMS_PACKAGE, packageName).apply();
	}

	/**
	 * Returns null when no package was saved.
	 */
	public static String getSavedDefaultSmsPackage(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(DEFAULT_SMS_PACKAGE, null);
	}

	public static String formatTimestamp(Context context, Date date) {
		return DateUtils.formatDateTime(context, date.getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
	}

	/**
	 * The recipients of an address like smsto:123,456 (separated by ',' or ';', a query part
	 * dropped).
	 */
	public static String[] getRecipients(Uri uri) {
		String recipients = uri.getSchemeSpecificPart();
		int query = recipients.indexOf('?');
		if (query != -1) {
			recipients = recipients.substring(0, query);
		}
		return TextUtils.isEmpty(recipients) ? new String[0] : recipients.split("[,;]");
	}
}
