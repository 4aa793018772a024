package com.minonia.mct.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.minonia.mct.sdk.Mct;

/**
 * Small helpers shared by the app and the SDK.
 */
public class MctUtils {

    private static String osApiVersion;

    /** The app's OS API version, as the app reports it in its data collection. */
    public static void setOsApiVersion(String version) {
        osApiVersion = version;
    }

    /** The name of the mobile network this phone is on ("" when none). */
    public static String getNetworkOperatorName() {
        TelephonyManager telephonyManager = (TelephonyManager) Mct.getInstance().getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkOperatorName();
    }
}
