/*
 * Three receivers, each an anonymous subclass of the inner StateReceiver, read one boolean when a
 * broadcast arrives and compare it with the last value they saw. They are built by field
 * initializers before the constructor assigns the dependencies; this works only because readState
 * touches those fields when a broadcast arrives, never during construction.
 */
package com.bridato.syncdrive.android.model.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.bridato.syncdrive.android.model.util.SsidGetter;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.minonia.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Follows the Wi-Fi side of each connectivity change with three receivers: the Wi-Fi connection
 * (which also refreshes the SSID WifiStatusProvider reports), the Wi-Fi radio and the hotspot.
 * Each logs its state when it flips.
 */
@Singleton
public class WifiConnectionStateListener {

    private final WifiStatusProvider wifiStatusProvider;
    private final WifiManager wifiManager;
    private final Log log;

    /**
     * The connection state comes from WifiStatusProvider, not from WifiManager as the other two
     * do.
     */
    private final StateReceiver connectionReceiver = new StateReceiver("Wi-Fi connected") {
        @Override
        boolean readState() {
            return wifiStatusProvider.isWifiConnected();
        }
    };

    private final StateReceiver radioReceiver = new StateReceiver("Wi-Fi enabled") {
        @Override
        boolean readState() {
            return wifiManager.isWifiEnabled();
        }
    };

    /**
     * The hotspot state is asked of the SsidGetter singleton, which is handed the manager and the
     * log.
     */
    private final StateReceiver hotspotReceiver = new StateReceiver("hotspot enabled") {
        @Override
        boolean readState() {
            return SsidGetter.getInstance().isWifiApEnabled(wifiManager, log);
        }
    };

    @Inject
    public WifiConnectionStateListener(WifiStatusProvider wifiStatusProvider, WifiManager wifiManager, Log log) {
        this.wifiStatusProvider = wifiStatusProvider;
        this.wifiManager = wifiManager;
        this.log = log;
    }

    /**
     * Each getter returns the same field instance on every call, so registering and unregistering
     * can use the same object.
     */
    public BroadcastReceiver firstReceiver() {
        return connectionReceiver;
    }

    public BroadcastReceiver secondReceiver() {
        return radioReceiver;
    }

    public BroadcastReceiver thirdReceiver() {
        return hotspotReceiver;
    }

    private abstract class StateReceiver extends BroadcastReceiver {
        private final String name;
        /**
         * Null until the first broadcast, so the first one always logs, as "Wi-Fi enabled: null
         * --> true".
         */
        private Boolean state;

        StateReceiver(String name) {
            this.name = name;
        }

        abstract boolean readState();

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean current = readState();
            // Only a change is logged; repeated broadcasts with the same value leave the state and
            // the log untouched.
            if (state == null || state.booleanValue() != current) {
                log.debug("WifiConnectionStateListener", "%s: %s --> %b", name, state, current);
                state = Boolean.valueOf(current);
            }
        }
    }
}
