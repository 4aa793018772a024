package com.minonia.mct.sdk.messaging;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.content.extraction.messages.mms.MmsClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.sms.SmsClientMessageStore;

import java.util.Date;

public class MessagingNotification {

	private final Context context;
	
	public MessagingNotification(Context context) {
		this.context = context;
	}

	/**
	 * The last path segment of uri must be a numeric message id; it becomes the notification id
	 * and the PendingIntent request code.
	 */
	public final void notifyNewMessage(Uri uri) {
		Cursor uriInfo = context.getContentResolver().query(uri, 
				new String[] {MmsClientMessageStore.PART_COUNT.columnName, MmsClientMessageStore.DATE.columnName},
				null, null, null);
		int numParts = 0;
		int timePlaceHolder = 0;
		// With no row, the text shows 0 parts and a zero timestamp.
		if (uriInfo != null && uriInfo.moveToFirst()) {
			numParts = uriInfo.getInt(0);
			timePlaceHolder = uriInfo.getInt(1);
		}
		if (uriInfo != null) {
			uriInfo.close();
		}
		
		// The DATE column is in seconds and is widened to long before scaling, e.g. 90 becomes
		// 90000 ms.
		String timeText = MessagingUtils.formatTimestamp(context, new Date(timePlaceHolder * 1000L));
		final String body = context.getString(R.string.mms_notification_text, numParts, timeText);
		
		// need to get the address:
		String address = "";
		String whereClause = MmsClientMessageStore.ADDRESS_TYPE.columnName + "=137";
		Cursor addressCur = context.getContentResolver().query(
				Uri.parse("content://mms/" + uri.getLastPathSegment() + "/addr"), 
				new String[] {"address"}, 
				whereClause, null, null);
		if (addressCur != null && addressCur.moveToFirst()) {
			address = addressCur.getString(0);
		}
		if (addressCur != null) {
			addressCur.close();
		}
		
		// Sound problems are swallowed so the notification is still posted.
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone ringtone = RingtoneManager.getRingtone(context, notification);
			ringtone.play();
		}
		catch (Exception e) {}
		
		String displayName = getContactName(context, address);
		final NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context)
						.setSmallIcon(R.drawable.notification_icon)
						.setContentTitle(context.getString(R.string.mms_notification_title, displayName))
						.setContentText(body);

		final String notificationTag = "NEW_MMS_NOTIFICATION";
		final int notificationId = Integer.valueOf(uri.getLastPathSegment());

		final Intent intent = new Intent("com.minonia.mct.sdk.intent.action.DISPLAY_NEW_MESSAGE");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("MESSAGE_URI", uri);
		intent.putExtra("MESSAGE_ADDRESS", address);
		intent.putExtra("MESSAGE_BODY", body);
		intent.putExtra("MESSAGE_DISPLAY_NAME", displayName);
		intent.putExtra("MESSAGE_TYPE", notificationTag);

		// A distinct request code per message keeps one message's intent extras from replacing
		// another's; ONE_SHOT allows a single use.
		final PendingIntent pendingIntent =
				PendingIntent.getActivity(context, notificationId,
						intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(pendingIntent);

		final Notification notification = builder.getNotification();
		final NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(
						Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationTag, notificationId, notification);
		
		// The message is marked seen only after the notification is posted.
		final ContentValues valuesSeen = new ContentValues();
		if ("NEW_SMS_NOTIFICATION".equals(notificationTag))
			valuesSeen.put(SmsClientMessageStore.SEEN.columnName, true);
		else
			valuesSeen.put(MmsClientMessageStore.SEEN.columnName, true);
		context.getContentResolver().update(uri, valuesSeen, null, null);
	}

	/**
	 * Returns the raw address when the lookup fails, finds nothing, or yields an empty name.
	 */
	private static String getContactName(Context context, String address) {
		String retValue = address;
		try {
			Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
			Cursor cur = context.getContentResolver().query(lookupUri, 
					new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, 
					null, null, null);
			if (cur != null && cur.moveToFirst()) {
				String lookup = cur.getString(0);
				if (!TextUtils.isEmpty(lookup))
					retValue = lookup;
			}
			if (cur != null) {
				cur.close();
			}
		} catch (Exception ignore) {}
		return retValue;
	}
}
