/*
 * Background timer for the connection lost warning, started by the Wi-Fi receiver; it shares its
 * flags and counter with the activity.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningResultActivity;

class ClientContentTransferActivity$4 implements Runnable {

    final ClientContentTransferActivity activity;

    ClientContentTransferActivity$4(ClientContentTransferActivity clientContentTransferActivity) {
        this.activity = clientContentTransferActivity;
    }

    // Shows the connection lost dialog once Wi-Fi has stayed down for 12 checks, 10 seconds apart
    @Override
    public void run() {
        // A reconnect sets wifiDisconnected to false and retryCount to 0, so the loop ends at its
        // next check without showing anything.
        while (this.activity.wifiDisconnected && this.activity.retryCount < 12) {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Stops without a dialog if the screen has gone away during the sleep.
            if (this.activity.isFinishing() || this.activity.isDestroyed()) {
                return;
            }
            this.activity.retryCount++;
            if (this.activity.retryCount >= 12) {
                this.activity.connectionLostShown = true;
                this.activity.mLog.debug(ClientContentTransferActivity.LOG_TAG, "showConnectionLostDialog - TARGET");
                String title = this.activity.getString(R.string.connection_lost_title);
                String body = this.activity.getString(R.string.connection_lost_message);
                Intent intent = new Intent(this.activity.getApplicationContext(), WarningResultActivity.class);
                intent.putExtra("TITLE_FULL", title);
                intent.putExtra("BODY_FULL", body);
                // Request code 236 is handled in the activity's onActivityResult, which opens the
                // intro screen on OK.
                this.activity.startActivityForResult(intent, 236);
            }
        }
    }
}
