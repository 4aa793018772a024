package com.bridato.syncdrive.android.ui.p2p.utils;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.util.Log;

import java.util.List;

/**
 * The Wi-Fi network the phone was on before a transfer (the app may join the other phone's or a
 * transfer router's network), and the way back to it afterwards.
 */
public final class WifiDirectUtils {

    private static String preconnectedSsid;

    private WifiDirectUtils() {
    }

    /** Remembers the network in use before the transfer. */
    public static void saveSsid(String ssid) {
        preconnectedSsid = ssid;
    }

    /** The SSID of the network in use before the transfer, or null. */
    public static String getPreconnectedWifiConfig() {
        return preconnectedSsid;
    }

    public static boolean isSameNetwork(String preconnectedSsid, String ssid) {
        return !TextUtils.isEmpty(preconnectedSsid) && !TextUtils.isEmpty(ssid)
                && unquoted(preconnectedSsid).equals(unquoted(ssid));
    }

    /**
     * Rejoins the network in use before the transfer, if it is saved on the phone, and leaves the
     * transfer routers' networks.
     */
    public static void restoreWifi(Activity activity, Log log, RoutersList routersList) {
        if (TextUtils.isEmpty(preconnectedSsid)) {
            return;
        }
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if (networks == null) {
            return;
        }
        for (WifiConfiguration network : networks) {
            if (network.SSID == null) {
                continue;
            }
            if (unquoted(network.SSID).equals(unquoted(preconnectedSsid))) {
                log.debug("WifiDirectUtils", "restoreWifi(): back to %s", preconnectedSsid);
                wifiManager.enableNetwork(network.networkId, true);
            } else if (routersList.isWhitelisted(unquoted(network.SSID))) {
                wifiManager.disableNetwork(network.networkId);
            }
        }
    }

    private static String unquoted(String ssid) {
        return ssid.replace("\"", "");
    }
}
