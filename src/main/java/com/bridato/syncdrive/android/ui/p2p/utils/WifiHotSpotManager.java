package com.bridato.syncdrive.android.ui.p2p.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.minonia.util.Log;

import javax.inject.Inject;

/**
 * This phone's own Wi-Fi hotspot (its access point): whether it is on, and its network name and
 * key, which the other phone joins. Android keeps these out of its public API, so they are read
 * through reflection.
 */
public class WifiHotSpotManager {

    /** The hotspot's states, in Android's order. */
    public enum WIFI_AP_STATE {
        WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED,
        WIFI_AP_STATE_FAILED
    }

    private final WifiManager wifiManager;
    private final Log log;

    @Inject
    public WifiHotSpotManager(Context context, Log log) {
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.log = log;
    }

    public WIFI_AP_STATE getWifiApState() {
        try {
            int state = (Integer) wifiManager.getClass().getMethod("getWifiApState").invoke(wifiManager);
            // Android 4 and later count from 10
            return WIFI_AP_STATE.values()[state >= 10 ? state - 10 : state];
        } catch (Exception e) {
            log.debug("WifiHotSpotManager", "getWifiApState", e);
            return WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
        }
    }

    public boolean isHotSpotEnabled() {
        return getWifiApState() == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED;
    }

    /** The hotspot's network name (SSID) and key, or null when they can't be read. */
    public WifiConfiguration getHotSpotConfiguration() {
        try {
            return (WifiConfiguration) wifiManager.getClass().getMethod("getWifiApConfiguration").invoke(wifiManager);
        } catch (Exception e) {
            log.debug("WifiHotSpotManager", "getHotSpotConfiguration", e);
            return null;
        }
    }
}
