/*
 * Describes one Wi-Fi network, built either from a saved WifiConfiguration or from a ScanResult.
 * Both constructors fill the same four final fields, so the getters never change afterwards.
 * Security is classified from the key-management bits or the capabilities text, but only when
 * findSecurity is true. getSecurityString turns the security constant into a display name by
 * indexing SECURITY_NAMES.
 */
package com.minonia.mct.sdk.net.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.minonia.util.Log;

/**
 * A Wi-Fi network, from a saved configuration or a scan result: its SSID (without quotes), saved
 * network id (-1 when not saved), security and signal level (-1 when not scanned). The security
 * is worked out only when findSecurity is set, otherwise it counts as open.
 */
public class AccessPoint {

    /**
     * These values double as indexes into SECURITY_NAMES, so their order must match that array.
     */
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_EAP = 3;

    private static final String[] SECURITY_NAMES = {"Open", "WEP", "WPA/WPA2 PSK", "802.1x EAP"};

    private final String ssid;
    private final int networkId;
    private final int security;
    private final int signal;

    public AccessPoint(Context context, Log log, SharedPreferences preferences, boolean findSecurity,
                       WifiConfiguration config) {
        String name = config.SSID == null ? "" : config.SSID;
        // Saved SSIDs come wrapped in quotes, and exactly one pair is stripped: "\"Home\"" becomes
        // Home. A lone "\"" is left unchanged because its length is 1.
        this.ssid = name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")
                ? name.substring(1, name.length() - 1) : name;
        this.networkId = config.networkId;
        this.signal = -1;
        if (!findSecurity) {
            this.security = SECURITY_NONE;
        } else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            this.security = SECURITY_PSK;
        } else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            this.security = SECURITY_EAP;
        } else {
            this.security = config.wepKeys[0] != null ? SECURITY_WEP : SECURITY_NONE;
        }
        log.debug("AccessPoint", "saved network %s: id=%d, security=%d", ssid, networkId, security);
    }

    public AccessPoint(Context context, Log log, SharedPreferences preferences, boolean findSecurity,
                       ScanResult result) {
        this.ssid = result.SSID;
        this.networkId = -1;
        // With 5 levels the result falls in 0..4, so only saved networks carry the -1 signal.
        this.signal = WifiManager.calculateSignalLevel(result.level, 5);
        String capabilities = result.capabilities == null ? "" : result.capabilities;
        if (!findSecurity) {
            this.security = SECURITY_NONE;
        } else if (capabilities.contains("WEP")) {
            this.security = SECURITY_WEP;
        } else if (capabilities.contains("PSK")) {
            this.security = SECURITY_PSK;
        } else if (capabilities.contains("EAP")) {
            this.security = SECURITY_EAP;
        } else {
            this.security = SECURITY_NONE;
        }
        log.debug("AccessPoint", "scanned network %s: signal=%d, security=%d", ssid, signal, security);
    }

    public String getSsid() {
        return ssid;
    }

    public int getNetworkId() {
        return networkId;
    }

    public int getSecurity() {
        return security;
    }

    public String getSecurityString() {
        // Direct indexing holds because both constructors only ever assign one of the four
        // constants.
        return SECURITY_NAMES[security];
    }

    public int getSignal() {
        return signal;
    }
}
