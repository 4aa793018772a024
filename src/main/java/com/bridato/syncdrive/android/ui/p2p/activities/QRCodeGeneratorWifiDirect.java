/*
 * Runs the Wi-Fi Direct variant of the QR code screen: initWifiDirect gets the P2P manager and
 * channel, registers a broadcast receiver for P2P and Wi-Fi state actions and asks for the current
 * group so its network name becomes the ssid. groupStarted pairs setup with teardown, so each does
 * its work only once until the other has run. Teardown unregisters the receiver and removes the
 * group. A tap on the recommendation link shows a progress dialog, sets restartPending and tears
 * down; restartGroupAsync later consumes that flag and, on a new thread, tears down and
 * initializes again.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.p2p.wifidirect.WiFiServerBroadcastReceiver;

public class QRCodeGeneratorWifiDirect extends QRCodeGenerator {

    private BroadcastReceiver wifiServerReceiver;
    private IntentFilter receiverIntentFilter;
    WifiP2pManager.Channel wifiP2pChannel;
    WifiP2pManager wifiP2pManager;
    /**
     * True from an initWifiDirect that did its setup until the next tearDownWifiDirect; each
     * method checks it and flips it before doing any work.
     */
    private boolean groupStarted = false;
    /**
     * Set by the link click and cleared by restartGroupAsync before its thread starts, so one
     * request gives at most one restart.
     */
    boolean restartPending = false;
    /**
     * Stays null until the first link click creates the dialog.
     */
    ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView recommendationTextView = (TextView) findViewById(R.id.recommendation_text);
        // Tapping the link tears down the current group and marks it for a restart
        recommendationTextView.setMovementMethod(new SingleLinkClickMovementMethod() {
            @Override
            protected void onLinkClicked() {
                final String message = getString(R.string.progress_restarting);
                // Indeterminate and not cancelable, so the user cannot dismiss it while the group
                // restarts.
                progressDialog = ProgressDialog.show(QRCodeGeneratorWifiDirect.this,"", message,true,false);
                progressDialog.show();
                restartPending = true;
                tearDownWifiDirect();
            }
        });
    }

    public final void restartGroupAsync() {
        // Does nothing unless a link click has asked for a restart.
        if(restartPending) {
        	restartPending = false;
        	Thread restartGroupAsyncThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Tearing down first leaves groupStarted false, so initWifiDirect runs its
					// setup again.
					tearDownWifiDirect();
					initWifiDirect();
				}
			});
        	restartGroupAsyncThread.start();
        }
    }

    final void tearDownWifiDirect() {
        if(groupStarted) {
            groupStarted = false;
            if(wifiServerReceiver != null) {
            	// unregisterReceiver throws IllegalArgumentException for a receiver that is not
            	// registered; catching it lets removeGroup still run.
            	try {
            		unregisterReceiver(wifiServerReceiver);
            	}
            	catch(IllegalArgumentException e) {
            		//Ignore. Do nothing
            	}
            }
            // The outcome is ignored; even on failure groupStarted is already false, so a later
            // initWifiDirect sets everything up again.
            wifiP2pManager.removeGroup(wifiP2pChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() { /* do nothing */ }

                @Override
                public void onFailure(int reason) {
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected final void initWifiDirect() {
        // The parent's initWifiDirect runs on every call, even when the group is already started.
        super.initWifiDirect();
        if(!groupStarted) {
            groupStarted = true;
            mLog.debug("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: Initializing");
            wifiP2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
            // Channel callbacks arrive on the main looper; the null listener means no notice is
            // given if the channel is lost.
            wifiP2pChannel  = wifiP2pManager.initialize(this, getMainLooper(), null);
            wifiServerReceiver = new WiFiServerBroadcastReceiver(wifiP2pManager, wifiP2pChannel, this, mLog);
            receiverIntentFilter = new IntentFilter();
            receiverIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            receiverIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            receiverIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            receiverIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            receiverIntentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            receiverIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Connection state is only logged; setup continues the same way in both cases.
            if (mWifi.isConnected()) {
                mLog.debug("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: WiFi is connected");
            } else {
                mLog.debug("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: WiFi is NOT connected");
            }
            // Registered only here and unregistered only in tearDownWifiDirect, and both run only
            // inside the groupStarted guard.
            registerReceiver(wifiServerReceiver, receiverIntentFilter);
            mLog.debug("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: Creating Group");
            // Goes through setSsid rather than generateQrCode as the nested listeners do; a null
            // group leaves the ssid unchanged.
            wifiP2pManager.requestGroupInfo(wifiP2pChannel,  new WifiP2pManager.GroupInfoListener() {
                @Override
                public void onGroupInfoAvailable(WifiP2pGroup wifiP2pGroup) {
                    if (wifiP2pGroup != null) {
                        setSsid(wifiP2pGroup.getNetworkName());
                        mLog.debug("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: requestGroupInfo ssid: " + ssid);
                    }
                }
            });
        }
    }

    @Override
    public final void setSsid(String wifiDirectSSID) {
        // Forwards only when the new value is not the same object as the current one.
        if(wifiDirectSSID != super.getSsid()) {
            super.setSsid(wifiDirectSSID);
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown runs before the parent's onDestroy and does nothing if no group was started.
        tearDownWifiDirect();
        super.onDestroy();
    }
}
