/*
 * Runs the source-side progress screen of a network transfer. It listens for an inactivity timeout
 * and a local cancellation, shows progress from the global progress broadcast, and opens the end
 * screen when the transfer finishes. onCreate registers both receivers once, and onDestroy
 * unregisters them and sets them back to null. It matches the OTG screen except that it has no
 * start-transfer receiver, uses a different cancellation action and adds per-category progress
 * text.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractSourceTransferInProgressActivity;
import com.minonia.mct.sdk.net.wifi.AutoConnectionHandler;
import com.minonia.mct.sdk.net.wifi.RoutersList;

import javax.inject.Inject;

public class ContentTransferServerTransferActivity extends AbstractSourceTransferInProgressActivity implements Constants {

    /**
     * Each receiver field is null until onCreate registers it and is cleared in onDestroy, so both
     * methods can check it before acting.
     */
    BroadcastReceiver inactivityReceiver;

    BroadcastReceiver cancelledReceiver = null;

    @Inject
    RoutersList mRoutersList;
    
    @Inject
    AutoConnectionHandler mAutoConnectionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Update the action bar title to reflect where we are in the
        // transfer process.
        setActionBarTitleRes(R.string.source_transfer_title);

        // Receiver for when there is no progress for a long period of time -
        // shows the completed state or the connection lost message.
        if (inactivityReceiver == null) {
            inactivityReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // The UI change runs through runOnUiThread; the inherited transferComplete
                    // flag decides between the completed view and the lost-connection message.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mLog.debug("ContentTransferServerTransferActivity", "Source Inactivity timeout being broadcasted!");
                            if (transferComplete) {
                                showComplete(true);
                            } else {
                                showConnectionLost();
                            }
                        }

                    });

                }

            };
            registerReceiver(inactivityReceiver,
                    new IntentFilter("com.minonia.p2p.ACTION_SERVER_INACTIVITY"));
        }

        // Receiver for when the Server cancels the transfer locally.
        if (cancelledReceiver == null) {
            cancelledReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    // Shows the not-completed view, the Wi-Fi warning and the animation, the same
                    // steps as showCancelledDialog.
                    showComplete(false);
                    showWifiWarning();
                    startAnimation();
                }

            };
            // This cancellation action string differs from the OTG screen's, so each screen hears
            // only its own cancel broadcast.
            registerReceiver(cancelledReceiver,
                    new IntentFilter("com.bridato.syncdrive.android.ui.SERVER_CANCELLED_TRANSFER"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver is unregistered only while it is still set and is then nulled, so a
        // repeated call skips it.
        if (inactivityReceiver != null) {
            unregisterReceiver(inactivityReceiver);
            inactivityReceiver = null;
        }
        if (cancelledReceiver != null) {
            unregisterReceiver(cancelledReceiver);
            cancelledReceiver = null;
        }
    }

    @Override
    protected final boolean isConnectedToPeer() {
        // Fixed answers for the base class: never connected to a peer, and the transfer is always
        // reported as cancelled.
        return false;
    }

    @Override
    protected final boolean isTransferCancelled() {
        return true;
    }

    @Override
    protected final void showCancelledDialog() {
        showComplete(false);
        showWifiWarning();
        startAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setInstrumentationName("SourceTransferringContentView");
    }

    @Override
    protected final IntentFilter createProgressFilter() {
        return new IntentFilter("com.minonia.p2p.ACTION_GLOBAL_PROGRESS");
    }

    /**
     * Left empty: this screen starts no service and gets progress through the filter above.
     */
    @Override
    protected final void startProgressService() {
    }

    @Override
    protected final String getStatusText() {
        return getString(R.string.transfer_status_text);
    }

    @Override
    protected final String formatProgressText(String intentActionCategory, int index, int total) {
        // Fills transfer_progress_format with the category title (getCategoryTitle with false),
        // the index and the total; for example, index 3 of total 10 passes the title, 3 and 10 in
        // that order.
        return getString(R.string.transfer_progress_format,
                                    getCategoryTitle(intentActionCategory, false),
                                    index, total);
    }

    @Override
    protected final void finishTransfer(boolean transferCancelled) {

        Intent serverEndIntent = new Intent(getApplicationContext(), ContentTransferServerEnd.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing end screen in the task and removes the
        // screens above it; the cancelled extra is set only when true.
        serverEndIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (transferCancelled)
            serverEndIntent.putExtra("transfer_cancelled", true);

        startActivity(serverEndIntent);
    }

    @Override
    protected final Object getLogContext() {
        // Uses the same log context string as the OTG transfer screen, so both appear under one
        // name in the logs.
        return "MCT_TransferProgressSource";
    }

}
