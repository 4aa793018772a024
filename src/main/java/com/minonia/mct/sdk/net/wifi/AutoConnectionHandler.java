package com.minonia.mct.sdk.net.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.minonia.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Joins Wi-Fi networks for a transfer. It remembers the access point set for the transfer, so
 * later screens can join it again.
 */
@Singleton
public class AutoConnectionHandler {

    private final WifiManager wifiManager;
    private final TelephonyManager telephonyManager;
    private final Log log;
    private AccessPoint accessPoint;

    @Inject
    public AutoConnectionHandler(Context context, Log log) {
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.log = log;
    }

    public void setAccessPoint(AccessPoint accessPoint) {
        this.accessPoint = accessPoint;
    }

    /**
     * Joins the access point's network; a network that is not saved yet is saved as an open one.
     */
    public void connect(AccessPoint accessPoint) {
        int networkId = accessPoint.getNetworkId();
        if (networkId == -1) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + accessPoint.getSsid() + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            networkId = wifiManager.addNetwork(config);
        }
        log.debug("AutoConnectionHandler", "connect to %s (network %d)", accessPoint.getSsid(), networkId);
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
    }

    /**
     * Joins the remembered access point again, when Wi-Fi is not connected or force is set.
     * Returns whether the phone is roaming, so the caller can warn about mobile data.
     */
    public boolean connect(boolean force) {
        if (accessPoint != null && (force || wifiManager.getConnectionInfo().getNetworkId() == -1)) {
            connect(accessPoint);
        }
        return telephonyManager.isNetworkRoaming();
    }

    /**
     * Rejoins a saved network the phone was on before; does nothing without one.
     */
    public void reconnect(AccessPoint accessPoint) {
        if (accessPoint != null) {
            log.debug("AutoConnectionHandler", "reconnect to %s", accessPoint.getSsid());
            wifiManager.enableNetwork(accessPoint.getNetworkId(), true);
            wifiManager.reconnect();
        }
    }
}
