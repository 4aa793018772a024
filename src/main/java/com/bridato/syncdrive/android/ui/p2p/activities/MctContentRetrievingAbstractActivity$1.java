/*
 * Forwards every broadcast it receives, with its context and intent unchanged, to the screen's
 * handleWifiStateChange, so all of the Wi-Fi handling lives in the screen.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands Wi-Fi network and supplicant state broadcasts to the screen.
 */
class MctContentRetrievingAbstractActivity$1 extends BroadcastReceiver {
    /**
     * The screen whose handler takes each broadcast.
     */
    final MctContentRetrievingAbstractActivity activity;

    MctContentRetrievingAbstractActivity$1(MctContentRetrievingAbstractActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.handleWifiStateChange(context, intent);
    }
}
