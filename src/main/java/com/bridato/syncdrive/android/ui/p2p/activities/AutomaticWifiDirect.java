package com.bridato.syncdrive.android.ui.p2p.activities;

/**
 * The state of this phone's Wi-Fi Direct group, which the source's QR screen sets up and its
 * receiver follows: whether it is on, and whether it failed.
 */
public final class AutomaticWifiDirect {

    public enum WifiDirectStatusCodes {
        ENABLE, DISABLE, ERROR
    }

    private static WifiDirectStatusCodes status = WifiDirectStatusCodes.DISABLE;

    private AutomaticWifiDirect() {
    }

    public static WifiDirectStatusCodes getStatus() {
        return status;
    }

    public static void setStatus(WifiDirectStatusCodes status) {
        AutomaticWifiDirect.status = status;
    }

    /** True when the group could not be set up or broke down. */
    public static boolean isWifiDirectError() {
        return status == WifiDirectStatusCodes.ERROR;
    }
}
