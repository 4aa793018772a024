/*
 * Implements WifiConnectionProvider by combining the injected WifiManager and ConnectivityManager
 * with SsidGetter. isWifiConnected and getWifiConnectedIpAddress both read the SSID through
 * SsidGetter. They accept either a normal Wi-Fi connection with a non-zero IP or an active hotspot
 * with any non-empty SSID. isWifiConnected also stores the SSID it read, which getLastSsid returns
 * later. getPreferredNetworkStatus scans for a named network and reports the outcome as an integer
 * code, while isNetworkConnected asks the ConnectivityManager about any active network.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.ContentResolver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.minonia.auth.WifiConnectionProvider;
import com.minonia.util.Log;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Convenience class for accessing the WiFi AP - or AdHoc - status
 *
 */
@Singleton
public class WifiStatusProvider implements WifiConnectionProvider
{
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;
    private final TelephonyManager telephonyManager;
    private final Log log;
    private final ContentResolver contentResolver;
    /*
     * SSID read by the last isWifiConnected() call
     */
    private String lastSsid = "";

    /**
     * isWifiConnected, getWifiConnectedIpAddress and isWifiEnabled call wifiManager without a null
     * check, so they need a non-null one. Only isNetworkConnected and the scan guard against null
     * managers.
     */
    @Inject
    public WifiStatusProvider(WifiManager wifi, ConnectivityManager connMgr, TelephonyManager telMgr, Log log,
                              ContentResolver contentResolver)
    {
        log.debug("util.WifiStatusProvider", "WifiStatusProvider()");
        wifiManager = wifi;
        connectivityManager = connMgr;
        telephonyManager = telMgr;
        this.log = log;
        this.contentResolver = contentResolver;
    }
    
    public final boolean isWifiConnected() {
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        log.verbose("util.WifiStatusProvider", "isWifiConnected(): WifiEnabled=%s, WiFiInfo.SupplicantState=%s",
                wifiManager.isWifiEnabled()?"YES":"NO",
                connectionInfo==null?"null":WifiInfo.getDetailedStateOf(connectionInfo.getSupplicantState()).toString());

        String ssid = SsidGetter.getInstance().readSsid(wifiManager, log);
        // Stored even when the checks below fail, so getLastSsid reflects the latest read,
        // including an empty or null one.
        lastSsid = ssid;
        boolean r = false;

        if(wifiManager.isWifiEnabled() && connectionInfo != null && !TextUtils.isEmpty(ssid)) {
            int ip = connectionInfo.getIpAddress();
            r = ip != 0;
            log.debug("util.WifiStatusProvider", "isWifiConnected(wifiEnabled): %b, IP=%d.%d.%d.%d", r, (ip&0xFF),(ip>>8&0xFF),(ip>>16&0xFF),(ip>>24&0xFF));
        }
        else if(SsidGetter.getInstance().isWifiApEnabled(wifiManager, log) && !TextUtils.isEmpty(ssid))
        {
            // In hotspot mode the result is true whatever the IP is. connectionInfo may be null
            // here, and then 0 is logged.
            int ip = connectionInfo != null ? connectionInfo.getIpAddress() : 0;
            r=true;
            log.debug("util.WifiStatusProvider", "isWifiConnected(APmode): %b, IP=%d.%d.%d.%d", r, (ip&0xFF),(ip>>8&0xFF),(ip>>16&0xFF),(ip>>24&0xFF));
        }
        else {
            log.debug("util.WifiStatusProvider", "isWifiConnected(): false, IP = unknown");
        }
        return r;
    }

    public final String getWifiConnectedIpAddress(String matchingSsid)
    {
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        log.verbose("util.WifiStatusProvider", "getWifiConnectedIpAddress(): matchingSsid=%s, WifiEnabled=%s, WiFiInfo.SupplicantState=%s",
                matchingSsid, wifiManager.isWifiEnabled()?"YES":"NO",
                connectionInfo==null?"null":WifiInfo.getDetailedStateOf(connectionInfo.getSupplicantState()).toString());

        String ssid = SsidGetter.getInstance().readSsid(wifiManager, log);
        boolean r = false;
        int ip = 0;

        // Uses the same two branches as isWifiConnected, but the SSID must also equal matchingSsid
        // exactly. matchingSsid must be non-null whenever ssid is non-empty, or compareTo throws.
        if(wifiManager.isWifiEnabled() && connectionInfo != null && !TextUtils.isEmpty(ssid) && (ssid.compareTo(matchingSsid)==0)) {
            ip = connectionInfo.getIpAddress();
            r = ip != 0;
            log.debug("util.WifiStatusProvider", "getWifiConnectedIpAddress(wifiEnabled): %b, IP=%d.%d.%d.%d", r, (ip&0xFF),(ip>>8&0xFF),(ip>>16&0xFF),(ip>>24&0xFF));
        }
        else if(SsidGetter.getInstance().isWifiApEnabled(wifiManager, log) && !TextUtils.isEmpty(ssid) && (ssid.compareTo(matchingSsid)==0))
        {
            // The hotspot branch sets r even when ip is 0, so the conversion below can run on a
            // zero address.
            ip = connectionInfo != null ? connectionInfo.getIpAddress() : 0;
            r=true;
            log.debug("util.WifiStatusProvider", "getWifiConnectedIpAddress(APmode): %b, IP=%d.%d.%d.%d", r, (ip&0xFF),(ip>>8&0xFF),(ip>>16&0xFF),(ip>>24&0xFF));
        }
        else {
            log.debug("util.WifiStatusProvider", "getWifiConnectedIpAddress(): false, IP = unknown");
        }

        // Empty string means no matching connection.
        String ipAddressStr = "";
        if(r) {
            // On little-endian hardware the packed value is byte-reversed so the first octet
            // becomes the most significant byte. For example, 0x0101A8C0 becomes 0xC0A80101, and
            // BigInteger gives the bytes C0 A8 01 01, which is 192.168.1.1.
            boolean reverse = java.nio.ByteOrder.nativeOrder().equals(java.nio.ByteOrder.LITTLE_ENDIAN);
            byte[] bigIntBytes = BigInteger.valueOf(reverse ? Integer.reverseBytes(ip) : ip).toByteArray();
            InetAddress byAddress;
            try {
                // getByAddress accepts only 4- or 16-byte arrays. A zero ip yields a single byte
                // from toByteArray, lands in the catch, and leaves the result empty.
                byAddress = InetAddress.getByAddress(bigIntBytes);
                ipAddressStr = byAddress.getHostAddress();
                log.debug("util.WifiStatusProvider", "getWifiConnectedIpAddress(): converted, IP = " + ipAddressStr);
            }
            catch (UnknownHostException e) {
                log.debug("util.WifiStatusProvider", "getWifiConnectedIpAddress(): unable to get host address, IP = unknown");
            }
        }
        return ipAddressStr;
    }

    /**
     * The debug line logs only the station Wi-Fi flag. The returned value is also true when only
     * the hotspot is on.
     */
    public final boolean isWifiEnabled() {
        log.debug("util.WifiStatusProvider", "isWifiEnabled()=%b", wifiManager.isWifiEnabled());
        return wifiManager.isWifiEnabled() || SsidGetter.getInstance().isWifiApEnabled(wifiManager, log);
    }
    
    /**
     * Delegates to isWifiConnected, so each call also updates lastSsid.
     */
    public final boolean isWifiOnly() {
        boolean r = isWifiConnected();
        log.debug("util.WifiStatusProvider", "isWifiOnly(): %b", r);
        return r;
    }

    @Override
    public final boolean isNetworkConnected()
    {
        NetworkInfo info = null;
        if (connectivityManager != null)
        {
            info = connectivityManager.getActiveNetworkInfo();
        }
        // A null connectivity manager and the lack of an active network both yield false.
        return (info != null) && info.isConnected();
    }

    /**
     * Scans for Wi-Fi networks: 1 if the given SSID was found, 2 if not found (or no WifiManager),
     * 3 if the scan returned nothing or failed.
     */
    @Override
    public final int getPreferredNetworkStatus(String ssidName) {
        // Starts at 2, so no match leaves 2. Any match sets 1, and the loop still visits every
        // result. The results are read right after requesting a scan, so they are whatever the
        // system currently holds. An empty ssidName never matches.
        int ret = 2;
        try {
            if (wifiManager != null) {
                wifiManager.startScan();

                List<ScanResult> scanResList = wifiManager.getScanResults();
                if (scanResList != null && scanResList.size() > 0 ) {
                    android.util.Log.v("", "SizeOfScan" + scanResList.size());

                    System.out.println("WI-FI Details : " + scanResList.size());
                    for (int i = 0; i < scanResList.size(); i++) {
                        final String SSID = scanResList.get(i).SSID;
                        if (!ssidName.isEmpty() && ssidName.equals(SSID)) {
                            System.out.println("Scan.get(" + i + ").SSID : " + scanResList.get(i).SSID);
                            ret = 1;
                        }
                    }
                }
                else {
                    ret = 3;
                }
            }
        } catch (Exception e) {
            log.debug("util.WifiStatusProvider", "Exception : wifi network list : " + e.getMessage());
            e.printStackTrace();
            ret = 3;
        }
        log.debug("util.WifiStatusProvider", "Preferred network status : " + ret);
        return ret;
    }

    /**
     * Returns an empty string until isWifiConnected has run, either directly or through
     * isWifiOnly.
     */
    public final String getLastSsid() {
        return lastSsid;
    }
}
