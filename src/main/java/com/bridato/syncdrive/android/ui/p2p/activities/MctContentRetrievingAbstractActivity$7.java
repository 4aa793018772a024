/*
 * Closes the progress dialog and opens ClientInventorySelectionActivity. The server IP is added as
 * an extra only when it is set, and the OS of the static QR code only when a code exists. The next
 * screen must therefore handle either extra being missing.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;

class MctContentRetrievingAbstractActivity$7 implements Runnable {
    final MctContentRetrievingAbstractActivity activity;

    MctContentRetrievingAbstractActivity$7(MctContentRetrievingAbstractActivity activity) {
        this.activity = activity;
    }
    public void run() {
        activity.dismissProgressDialog();
        Intent intent = new Intent(activity.getApplicationContext(),ClientInventorySelectionActivity.class);
        // serverIp stays null until downloadServerContent runs.
        if (activity.serverIp != null) {
            intent.putExtra("SOURCE_PARAMETER_QRCODE_IP_OBJ", activity.serverIp);
        }
        if (MctContentRetrievingAbstractActivity.qrCode != null) {
            intent.putExtra("SOURCE_PARAMETER_QRCODE_OS_OBJ", MctContentRetrievingAbstractActivity.qrCode.getOs());
        }
        activity.startActivity(intent);
    }
}
