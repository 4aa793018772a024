/*
 * The screen watches Wi-Fi broadcasts and redraws its state each time one arrives. It also lets
 * the user get the phone onto a network before the transfer goes on. onCreate wires four buttons
 * to this onClick, shows the join panel only when the starting intent carries AP_SSID, and
 * registers one receiver for Wi-Fi enabled-state and network-state changes. showWifiState reads
 * mWifiStatusProvider and mWifiManager from the base class and sets the status text, the Wi-Fi-on
 * button and whether Next is enabled. onCreate sets the static isRunning and onDestroy clears it,
 * and onDestroy also unregisters the receiver.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.minonia.mct.sdk.net.wifi.AccessPoint;

/**
 * The Wi-Fi options screen, shown when the transfer needs a Wi-Fi network the phone is not on:
 * it tells the Wi-Fi state, turns Wi-Fi on, opens the Wi-Fi settings, joins the network named in
 * the AP_* extras with the password typed in, and Next opens the screen of next_button_intent once
 * the phone is on a network.
 */
public class MctWiFiOptionsActivity extends ContentTransferBaseActivity implements View.OnClickListener {

    /** True while the screen is open, so the flows don't open it twice. */
    public static boolean isRunning = false;

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
     * because unregistering a receiver that is not registered throws.
     */
    private BroadcastReceiver wifiReceiver;

    @Override
    protected Object getLogContext() {
        return "MCT_WifiOptions";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
        setContentView(R.layout.mct_wifi_options);
        setActionBarTitleRes(R.string.wifi_options_title);

        findViewById(R.id.wifi_on_button).setOnClickListener(this);
        findViewById(R.id.wifi_settings_button).setOnClickListener(this);
        findViewById(R.id.next_button).setOnClickListener(this);
        findViewById(R.id.wifi_join_button).setOnClickListener(this);
        // The network to join, when a flow names one
        int joinVisibility = getIntent().hasExtra("AP_SSID") ? View.VISIBLE : View.GONE;
        findViewById(R.id.wifi_join_layout).setVisibility(joinVisibility);
        if (getIntent().hasExtra("AP_SSID")) {
            ((TextView) findViewById(R.id.wifi_join_text)).setText(getString(R.string.wifi_options_join,
                    getIntent().getStringExtra("AP_SSID")));
        }

        // Either broadcast action only re-reads the current state and ignores the intent, so both
        // actions share this one handler.
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showWifiState();
            }
        };
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, filter);
        // Draws the initial state at once rather than waiting for the first broadcast.
        showWifiState();
    }

    private void showWifiState() {
        boolean connected = mWifiStatusProvider.isWifiConnected();
        TextView state = (TextView) findViewById(R.id.wifi_status_text);
        // The connected check comes before the enabled check, so Next is enabled only when the
        // phone is on a network, not merely when Wi-Fi is on.
        if (connected) {
            state.setText(getString(R.string.wifi_options_connected, getCurrentSsid()));
        } else if (mWifiManager.isWifiEnabled()) {
            state.setText(R.string.wifi_options_not_connected);
        } else {
            state.setText(R.string.wifi_options_off);
        }
        // The Wi-Fi-on button is hidden once Wi-Fi is enabled, whether or not a network is joined.
        findViewById(R.id.wifi_on_button).setVisibility(mWifiManager.isWifiEnabled() ? View.GONE : View.VISIBLE);
        ((Button) findViewById(R.id.next_button)).setEnabled(connected);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.wifi_on_button) {
            mWifiManager.setWifiEnabled(true);
            // The enable request completes asynchronously, so the state broadcasts that follow
            // redraw the screen again as Wi-Fi comes up.
            showWifiState();
        } else if (id == R.id.wifi_settings_button) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else if (id == R.id.wifi_join_button) {
            joinNetwork(((EditText) findViewById(R.id.wifi_password)).getText().toString());
        } else if (id == R.id.next_button) {
            // Without a next_button_intent extra, Next only closes this screen.
            Intent next = getIntent().getParcelableExtra("next_button_intent");
            if (next != null) {
                startActivity(next);
            }
            finish();
        }
    }

    /** Joins the network of the AP_* extras with the password (none for an open network). */
    private void joinNetwork(String password) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID in double quotes, so the name MyNet is stored with
        // quote marks around it.
        config.SSID = "\"" + getIntent().getStringExtra("AP_SSID") + "\"";
        // A missing AP_SECURITY_INT extra means SECURITY_NONE, and any value other than PSK or WEP
        // is set up as open, with the password ignored.
        switch (getIntent().getIntExtra("AP_SECURITY_INT", AccessPoint.SECURITY_NONE)) {
            case AccessPoint.SECURITY_PSK:
                config.preSharedKey = "\"" + password + "\"";
                break;
            case AccessPoint.SECURITY_WEP:
                // WEP uses no WPA key management; the quoted password goes in as the first WEP
                // key.
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.wepKeys[0] = "\"" + password + "\"";
                break;
            default:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }
        // An id of 0 or above updates the saved network in place. If the extra is missing (-1) or
        // updateNetwork returns a negative id, the network is added as new. For example, id 5
        // updated to 5 is kept, while id 5 updated to -1 falls through to addNetwork.
        int networkId = getIntent().getIntExtra("AP_NETWORK_ID", -1);
        if (networkId >= 0) {
            config.networkId = networkId;
            networkId = mWifiManager.updateNetwork(config);
        }
        if (networkId < 0) {
            networkId = mWifiManager.addNetwork(config);
        }
        mLog.debug("MCT_WifiOptions", "joining %s (network %d)", config.SSID, networkId);
        // Passing true disables the other networks so this one is tried; the result arrives later
        // through the receiver, which redraws the screen.
        mWifiManager.enableNetwork(networkId, true);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate before the base class tears down.
        unregisterReceiver(wifiReceiver);
        isRunning = false;
        super.onDestroy();
    }
}
