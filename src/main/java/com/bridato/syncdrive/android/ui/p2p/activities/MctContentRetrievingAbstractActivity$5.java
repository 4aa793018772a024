package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.DialogInterface;

/**
 * Positive button of the connection error dialog: remembers the network that failed and opens
 * the Wi-Fi options screen to enter its password again.
 */
class MctContentRetrievingAbstractActivity$5 implements DialogInterface.OnClickListener {
    final MctContentRetrievingAbstractActivity activity;

    MctContentRetrievingAbstractActivity$5(MctContentRetrievingAbstractActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.saveWifiConnectionErrorSsid();
        activity.launchActivity(MctWiFiOptionsActivity.class);
    }
}
