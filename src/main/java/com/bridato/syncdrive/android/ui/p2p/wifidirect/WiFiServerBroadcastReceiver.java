/*
 * Reacts to Wi-Fi Direct broadcasts for the QR screen. When Wi-Fi Direct turns on, it records
 * ENABLE and asks the manager to create a group on the channel; any other state records DISABLE. A
 * created group, and every connection change, leads to requestGroupName, which asks for the group
 * info and passes the group's network name to activity.setSsid. The manager answers createGroup
 * and requestGroupInfo through callbacks, not in the calling method.
 */
package com.bridato.syncdrive.android.ui.p2p.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

import com.bridato.syncdrive.android.ui.p2p.activities.AutomaticWifiDirect;
import com.bridato.syncdrive.android.ui.p2p.activities.QRCodeGenerator;
import com.minonia.util.Log;

/**
 * Follows the Wi-Fi Direct group of the source's QR screen: sets the group up once Wi-Fi Direct
 * is on, and hands the screen the group's network name, which the QR code carries.
 */
public class WiFiServerBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "MCT_QRCodeSource";

    private final WifiP2pManager manager;
    private final WifiP2pManager.Channel channel;
    private final QRCodeGenerator activity;
    private final Log log;

    public WiFiServerBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel,
                                       QRCodeGenerator activity, Log log) {
        this.manager = manager;
        this.channel = channel;
        this.activity = activity;
        this.log = log;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Every action is logged, including ones neither branch handles.
        log.debug(TAG, "P2P-FLOW-SOURCE: WIFIDIRECT: %s", action);
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra reads as -1, which is not ENABLED, so it takes the DISABLE branch.
            if (intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                AutomaticWifiDirect.setStatus(AutomaticWifiDirect.WifiDirectStatusCodes.ENABLE);
                manager.createGroup(channel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        requestGroupName();
                    }

                    @Override
                    public void onFailure(int reason) {
                        log.debug(TAG, "P2P-FLOW-SOURCE: WIFIDIRECT: createGroup failed: %d", reason);
                        // an existing group (BUSY) is kept and used
                        if (reason != WifiP2pManager.BUSY) {
                            AutomaticWifiDirect.setStatus(AutomaticWifiDirect.WifiDirectStatusCodes.ERROR);
                        }
                    }
                });
            } else {
                AutomaticWifiDirect.setStatus(AutomaticWifiDirect.WifiDirectStatusCodes.DISABLE);
            }
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            // When createGroup answers BUSY, no name is requested there, so this branch is what
            // delivers the existing group's name.
            requestGroupName();
        }
    }

    private void requestGroupName() {
        manager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                // The group is null when the device is in no group; setSsid is then skipped and
                // the screen keeps the name it had.
                if (group != null) {
                    activity.setSsid(group.getNetworkName());
                }
            }
        });
    }
}
