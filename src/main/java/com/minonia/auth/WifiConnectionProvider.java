package com.minonia.auth;

/**
 * Tells whether the phone is online and whether a given Wi-Fi network is in reach.
 */
public interface WifiConnectionProvider {

    boolean isNetworkConnected();

    /** @return 1 if the network named ssid was found by a scan, 2 if not, 3 if the scan failed */
    int getPreferredNetworkStatus(String ssid);
}
