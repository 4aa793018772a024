package com.minonia.mct.sdk.messaging;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.List;

/**
 * The installed apps that can be the default SMS app: those with an SMS_DELIVER receiver guarded
 * by the BROADCAST_SMS permission.
 */
public final class SmsApplication {

	/**
	 * One SMS app.
	 */
	public static class SmsApplicationData {

		public final String packageName;

		SmsApplicationData(String packageName) {
			this.packageName = packageName;
		}
	}

	private SmsApplication() {
	}

	public static List<SmsApplicationData> getApplications(Context context) {
		List<SmsApplicationData> applications = new ArrayList<SmsApplicationData>();
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(
				new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION), 0);
		for (ResolveInfo receiver : receivers) {
			if (Manifest.permission.BROADCAST_SMS.equals(receiver.activityInfo.permission)) {
				applications.add(new SmsApplicationData(receiver.activityInfo.packageName));
			}
		}
		return applications;
	}
}
