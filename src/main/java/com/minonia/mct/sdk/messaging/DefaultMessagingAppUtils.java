package com.minonia.mct.sdk.messaging;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;

import com.minonia.mct.sdk.messaging.activities.ComposeSmsActivity;
import com.minonia.mct.sdk.messaging.receivers.PushReceiver;
import com.minonia.mct.sdk.messaging.receivers.SmsReceiver;
import com.minonia.mct.sdk.messaging.services.NoConfirmationSendService;
import com.minonia.util.Log;

import java.lang.reflect.Method;

@SuppressLint({"InlinedApi", "NewApi"})
public class DefaultMessagingAppUtils {

	private final Log log;
	private final Context context;
	private final PackageManager packageManager;
	// Set after the first call; later calls return the cached forcedDefault and ignore their
	// argument.
	private boolean appOpsChecked = false;
	private boolean forcedDefault = false;
	
	public DefaultMessagingAppUtils(Context context, Log log, PackageManager packageManager) {
		this.context = context;
		this.log = log;
		this.packageManager = packageManager;
	}

	/**
	 * On API 19+ tries once to allow writing SMS through AppOpsManager.setMode,
	 * called via reflection. Returns true if the app has to become the default
	 * messaging app instead, either because it was forced or because the call failed.
	 */
	public final boolean becomeDefaultMessagingApp(boolean forceNeedToBeDefaultMessagingApp) {
		// Only need to check once
		if (!appOpsChecked) {
			// Below KITKAT nothing is tried and forcedDefault stays false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (forceNeedToBeDefaultMessagingApp) {
					log.error("DefaultMessagingAppUtils", "Forcing need to be default Messaging app!");
					forcedDefault = true;
				
				} else {
					// setMode is looked up by reflection; any failure, whether a missing method or
					// a refused call, falls back to requiring the default-app role.
					try {
						AppOpsManager appOpsManager = 
								(AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
						Method appOpsSetmodeMethod = appOpsManager.getClass()
								.getMethod("setMode", int.class, int.class, String.class, int.class);
						// 15 is the app op for writing SMS
						appOpsSetmodeMethod.invoke(appOpsManager, 
								15, context.getApplicationInfo().uid, 
								context.getPackageName(), AppOpsManager.MODE_ALLOWED);
						
						log.i("DefaultMessagingAppUtils", "Successfully called AppOpsManager.setMode");
					} catch (Exception ex) {
						log.i("DefaultMessagingAppUtils", "Failed to call AppOpsManager.setMode", ex, new Object[0]);
						forcedDefault = true;
					}
				}
			}
			// Marked checked even when the API level skipped both branches, so the result can
			// never change afterwards.
			appOpsChecked = true;
		}
		return forcedDefault;
	}

	/**
	 * Enables the manifest components needed to act as the default Messaging
	 * application. Returns true if another app was the default and its package
	 * was handed to MessagingUtils.
	 */
	public final boolean enableMessagingComponents() {
		log.debug("DefaultMessagingAppUtils", "> enableMessagingComponents");
		
		boolean success = false;
		
		// Nothing is enabled unless becomeDefaultMessagingApp set forcedDefault; otherwise the
		// result is false with no side effects.
		if (forcedDefault) {
			enableComponent(SmsReceiver.class);
			enableComponent(PushReceiver.class);
			enableComponent(ComposeSmsActivity.class);
			enableComponent(NoConfirmationSendService.class);
			
			// getDefaultSmsPackage may be absent on older platforms; the resulting
			// NoSuchMethodError is treated as no previous default.
			try {
				String defaultPackage = android.provider.Telephony.Sms.getDefaultSmsPackage(context.getApplicationContext());
				// Saved only when another package holds the default, so restoreDefaultSmsApp has a
				// package to hand it back to.
				if (defaultPackage != null && !defaultPackage.equals(context.getPackageName())) {
					MessagingUtils.saveDefaultSmsPackage(context.getApplicationContext(), defaultPackage);
					success = true;
				}
			} catch (NoSuchMethodError ignore) {}
		}
		
		return success;
	}


	/**
	 * If this app is the default Messaging application, asks to hand the default
	 * back to the saved package (or to another installed SMS app) and disables
	 * our messaging components.
	 */
	public final void restoreDefaultSmsApp() {
		try {
			String defaultPackage = android.provider.Telephony.Sms.getDefaultSmsPackage(context);
			if (defaultPackage != null && defaultPackage.equals(context.getPackageName())) {
				String oemPackage = MessagingUtils.getSavedDefaultSmsPackage(context.getApplicationContext());
				// An empty or uninstalled saved package falls back to the first other SMS app in
				// the list.
				if (TextUtils.isEmpty(oemPackage) || !isPackageInstalled(oemPackage)) {
					// fall back to the first SMS app that is not this one
					oemPackage = null;
					for (SmsApplication.SmsApplicationData data : SmsApplication.getApplications(context)) {
						if (!context.getPackageName().equals(data.packageName)) {
							oemPackage = data.packageName;
							break;
						}
					}
				}
				
				// With no other SMS app found, no change is requested and our components stay
				// enabled.
				if (oemPackage != null) {
					requestDefaultSmsChange(context.getApplicationContext(), oemPackage);
					disableComponent(SmsReceiver.class);
					disableComponent(PushReceiver.class);
					disableComponent(ComposeSmsActivity.class);
					disableComponent(NoConfirmationSendService.class);
				}
			}
		} catch (NoSuchMethodError ignore) {}
	}
	
	public static void requestDefaultSmsChange(Context context, String packageName) {
		Intent intent = new  Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
		intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
		// NEW_TASK is required because callers pass the application context, which is not an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private void enableComponent(Class<?> component) {
		packageManager.setComponentEnabledSetting(
				new ComponentName(context.getApplicationContext(), component),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}
	private void disableComponent(Class<?> component) {
		packageManager.setComponentEnabledSetting(
				new ComponentName(context, component),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	// Only success of the lookup matters; NameNotFoundException means the package is not
	// installed.
	private boolean isPackageInstalled(String packageName) {
		try {
			packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException ex) {
			return false;
		}
		return true;
	}
}
