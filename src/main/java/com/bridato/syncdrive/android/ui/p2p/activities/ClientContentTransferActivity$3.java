/*
 * Tracks Wi-Fi state changes for the receiving screen and decides whether the link counts as up: a
 * connected network, an enabled hotspot or enabled Wi-Fi Direct each count. On connection it
 * clears the disconnect flags and the retry counter. On loss it starts at most one retry thread,
 * which shows the connection lost dialog after enough checks.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.bridato.syncdrive.android.ui.p2p.utils.WifiHotSpotManager;

class ClientContentTransferActivity$3 extends BroadcastReceiver {

    final ClientContentTransferActivity activity;

    ClientContentTransferActivity$3(ClientContentTransferActivity clientContentTransferActivity) {
        this.activity = clientContentTransferActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored; only this one carries the EXTRA_NETWORK_INFO read below.
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            boolean hotspotEnabled;
            boolean wifiDirectEnabled;
            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            this.activity.mLog.verbose(ClientContentTransferActivity.LOG_TAG, " WiFi State changed: " + networkInfo.toString());
            if (new WifiHotSpotManager(context, this.activity.mLog).getWifiApState() == WifiHotSpotManager.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED) {
                hotspotEnabled = true;
            } else {
                hotspotEnabled = false;
            }
            this.activity.mLog.verbose(ClientContentTransferActivity.LOG_TAG, "WiFi Hotspot State :" + hotspotEnabled);
            if (AutomaticWifiDirect.getStatus() == AutomaticWifiDirect.WifiDirectStatusCodes.ENABLE) {
                wifiDirectEnabled = true;
            } else {
                wifiDirectEnabled = false;
            }
            this.activity.mLog.verbose(ClientContentTransferActivity.LOG_TAG, "WiFi Direct State :" + wifiDirectEnabled);
            // Example: Wi-Fi drops but the hotspot is enabled, so the link still counts as up, and
            // a running retry thread ends at its next check.
            if (networkInfo.isConnected() || hotspotEnabled || wifiDirectEnabled) {
                this.activity.wifiDisconnected = false;
                this.activity.connectionLostShown = false;
                // Resetting the count gives a later drop the full 12 checks again.
                this.activity.retryCount = 0;
                this.activity.mLog.verbose(ClientContentTransferActivity.LOG_TAG, " WiFi State changed to connected");
                return;
            }
            this.activity.wifiDisconnected = true;
            // connectionLostShown keeps repeated broadcasts from starting a second thread; in OTG
            // mode no timer is started.
            if (!(this.activity.connectionLostShown || this.activity.isOtgModeActive())) {
                new Thread(new ClientContentTransferActivity$4(this.activity)).start();
            }
            this.activity.connectionLostShown = true;
            this.activity.mLog.verbose(ClientContentTransferActivity.LOG_TAG, " WiFi State change to  Disconnected");
        }
    }
}
