/*
 * Reads the current Wi-Fi network name and checks whether the device is acting as a hotspot,
 * through one lazily created shared instance. getSsid gets a WifiManager from a Context and hands
 * it to readSsid. readSsid takes the connection's SSID, strips its quote characters, and swaps in
 * the hotspot's configured SSID when isWifiApEnabled reports true. Both hotspot queries go through
 * reflection, so a failed lookup or call leaves the connection value, or false, in place instead
 * of throwing.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.minonia.util.Log;

import java.lang.reflect.Method;

public class SsidGetter {

    protected SsidGetter() {
    }

    private static SsidGetter instance = null;

    /**
     * The constructor is protected, so outside the package and subclasses this is how an instance
     * is obtained.
     */
    public static SsidGetter getInstance() {
        if (instance == null) {
            instance = new SsidGetter();
        }
        return instance;
    }

    /**
     * Returns the SSID of the connected network (or of the own access point in AP mode),
     * without quotes, or an empty string if no WifiManager is available.
     */
    public final String getSsid(Context c, Log log) {
        WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            return readSsid(wifiManager, log);
        } else {
            return "";
        }
    }

    public final String readSsid(WifiManager wifiManager, Log log) {
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        String ssid = "";

        // Every double-quote character is removed, not only the outer pair. A null or empty SSID
        // is passed through unchanged, so ssid can be null past this block.
        if (connectionInfo != null) {
            ssid = connectionInfo.getSSID();
            if (!TextUtils.isEmpty(ssid)) {
                ssid = connectionInfo.getSSID().replace("\"", "");
            }
        }

        // add a check for APmode
        if (isWifiApEnabled(wifiManager, log)) {
            log.verbose("SsidGetter", "isWifiApEnabled() returns true, ie wifiApState == WIFI_AP_STATE_ENABLED?");

            // When hotspot mode is on, the configured hotspot name replaces the connection SSID.
            // If the reflective call throws or yields no SSID, the value from the connection info
            // is kept.
            try {
                WifiConfiguration config = (WifiConfiguration) wifiManager.getClass()
                        .getMethod("getWifiApConfiguration").invoke(wifiManager);
                if ((config != null) && (config.SSID != null)) {
                    ssid = config.SSID.replace("\"", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // The hotspot state shown here comes from a second reflective call rather than from the
        // result used above.
        if (log != null) {
            log.verbose("SsidGetter",
                    "full WifiInfo: SSID=%s[%s],[APmodeNEW=%s]",
                    ssid,
                    String.valueOf(connectionInfo),
                    isWifiApEnabled(wifiManager, log) ? "ENABLED" : "disabled");
        }
        return ssid;
    }

    public final boolean isWifiApEnabledFor(Context c, Log log) {
        WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        return isWifiApEnabled(wifiManager, log);
    }

    /**
     * Calls the hidden WifiManager.isWifiApEnabled() via reflection; false if that fails.
     */
    public final boolean isWifiApEnabled(WifiManager wifiManager, Log log) {
        // Starts as false, so any failure in the lookup, the call or the Boolean cast reports
        // hotspot mode as off. getDeclaredMethod finds only a method declared on the runtime class
        // itself.
        boolean r = false;
        try {
            Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            Object invocationResult = method.invoke(wifiManager);
            r = ((Boolean) invocationResult).booleanValue();
        } catch (Exception e) {
            String tag = getClass().toString();
            log.debug(tag, "isWifiApEnabled", e);
        }

        return r;
    }

}
