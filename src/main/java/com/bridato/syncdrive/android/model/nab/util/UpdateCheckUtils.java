package com.bridato.syncdrive.android.model.nab.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.minonia.p2p.utilities.Version;
import com.minonia.util.Log;

/**
 * When to fetch the app's configuration again, and whether the installed version must be upgraded.
 */
public final class UpdateCheckUtils {

    /** The configuration is fetched again once it is a day old. */
    static final long CONFIG_REFRESH_INTERVAL = 24L * 60 * 60 * 1000;

    private UpdateCheckUtils() {
    }

    public static boolean isConfigRefreshNeeded(long configFetchTime, Log log) {
        long age = System.currentTimeMillis() - configFetchTime;
        log.debug("UpdateCheckUtils", "isConfigRefreshNeeded(): configuration age %d ms", age);
        return age >= CONFIG_REFRESH_INTERVAL;
    }

    /** The installed version name, or null if it can't be read. */
    public static String getAppVersion(Context context, Log log) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            log.error("UpdateCheckUtils", "getAppVersion()", e);
            return null;
        }
    }

    /** Whether the app version is below the required one. */
    public static boolean isAppUpgrade(String appVersion, String requiredVersion) {
        return appVersion != null && !TextUtils.isEmpty(requiredVersion)
                && new Version(appVersion).compareTo(new Version(requiredVersion)) < 0;
    }
}
