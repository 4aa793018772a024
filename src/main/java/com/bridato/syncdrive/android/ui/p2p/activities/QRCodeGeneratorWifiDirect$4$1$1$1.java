/*
 * Receives Wi-Fi Direct group details and, when a group exists, stores its network name as the
 * ssid of the object four parent links up, builds the QR code from that value and logs it.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

class QRCodeGeneratorWifiDirect$4$1$1$1 implements WifiP2pManager.GroupInfoListener {
    final QRCodeGeneratorWifiDirect$4$1$1 parent;

    QRCodeGeneratorWifiDirect$4$1$1$1(QRCodeGeneratorWifiDirect$4$1$1 outer) {
        this.parent = outer;
    }

    @Override
    public void onGroupInfoAvailable(WifiP2pGroup wifiP2pGroup) {
        // The platform passes null when no group has formed, and then the ssid and QR code are
        // left untouched.
        if (wifiP2pGroup != null) {
            this.parent.parent.parent.parent.ssid = wifiP2pGroup.getNetworkName();
            // The stored field is passed, not the local name, so the QR code and the log line both
            // show the value now held in ssid.
            this.parent.parent.parent.parent.generateQrCode(this.parent.parent.parent.parent.ssid);
            this.parent.parent.parent.parent.mLog.debug("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: requestGroupInfo ssid: " + this.parent.parent.parent.parent.ssid);
        }
    }
}
