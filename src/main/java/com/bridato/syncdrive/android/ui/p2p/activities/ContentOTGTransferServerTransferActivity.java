/*
 * Drives the source-side screen of a USB OTG transfer. It reacts to inactivity, cancellation and
 * start broadcasts. It fills in the shared transfer data collection and opens the end screen when
 * the transfer finishes. onCreate registers three receivers, each once, and onDestroy unregisters
 * and clears them, so registrations pair up over the activity's life. Status and data collection
 * are sent to the remote service only if it is already bound; otherwise those steps are skipped
 * with no error. When OTG is supported, the activity also adds itself as an OTGManager listener
 * until it is destroyed.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;
import android.os.Bundle;
import android.os.RemoteException;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.util.SsidGetter;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractOTGSourceTransferInProgressActivity;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiDirectUtils;
import com.minonia.mct.sdk.net.wifi.AutoConnectionHandler;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.mct.sdk.otg.MtpClient;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.p2p.containers.datacollector.DataCollection;

import java.util.UUID;

import javax.inject.Inject;

import org.json.JSONException;

/**
 * Implements MtpClient.Listener so OTG device events reach this screen; of its callbacks only
 * disableButtons changes anything, by showing the lost-connection state.
 */
public class ContentOTGTransferServerTransferActivity extends AbstractOTGSourceTransferInProgressActivity implements Constants, MtpClient.Listener {

    /**
     * Each receiver field stays null until onCreate registers it and is set back to null in
     * onDestroy, which lets both methods test it before acting.
     */
    BroadcastReceiver inactivityReceiver;

    BroadcastReceiver cancelledReceiver = null;

    BroadcastReceiver startTransferReceiver = null;

    @Inject
    RoutersList mRoutersList;
    
    @Inject
    AutoConnectionHandler mAutoConnectionHandler;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Update the action bar title to reflect where we are in the
        // transfer process.
        setActionBarTitleRes(R.string.otg_source_transfer_title);

        // Receiver for when there is no progress for a long period of time -
        // shows the completed state or the connection lost message.
        if (inactivityReceiver == null) {
            inactivityReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // The UI change is posted through runOnUiThread; the inherited
                    // transferComplete flag then picks between the completed view and the
                    // lost-connection message.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mLog.debug("ContentOTGTransferServerTransferActivity", "Source Inactivity timeout being broadcasted!");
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
            // Unlike the other two receivers, this one changes the UI directly inside onReceive,
            // using the same three steps as showCancelledDialog.
            cancelledReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    showComplete(false);
                    showWifiWarning();
                    startAnimation();
                }

            };
            registerReceiver(cancelledReceiver,
                    new IntentFilter("com.bridato.syncdrive.android.ui.otg.SERVER_CANCELLED_TRANSFER"));
        }

        // Receiver for when the transfer starts on the server side.
        if (startTransferReceiver == null) {
            // On the server's start broadcast, switches the title from the waiting text to the
            // transferring text and shows the started state.
            startTransferReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            setActionBarTitleRes(R.string.otg_source_transferring_title);
                            showTransferStarted();

                        }

                    });

                }

            };
            registerReceiver(startTransferReceiver,
                    new IntentFilter("com.bridato.syncdrive.android.ui.otg.SERVER_START_TRANSFER"));
        }

        initTransfer();
        // otgTransfer is a static field, so it is shared by every user of DataCollection in the
        // process rather than held by this activity.
        DataCollection.otgTransfer = true;
        recordOtgDataCollection();
        try {
            if (remoteService != null) {
                // Sends the service's source-info JSON, encoded with the platform default charset,
                // over the OTG link; a RemoteException only prints a stack trace and setup
                // continues.
                OTGManager.writeSourceInfoStatus(remoteService.getMySourceInfoJSONString().getBytes());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        String targetName = getString(R.string.otg_target_name);
        mDataCollectionWrapper.getDataCollection().setTargetName(targetName);
        mDataCollectionWrapper.getDataCollection().setRole("source");
        // Each call to onCreate makes a new random transfer id, so a recreated screen reports a
        // different id from the one before it.
        mDataCollectionWrapper.getDataCollection().setTransferId(UUID.randomUUID().toString());
        try {
            if (remoteService != null) {
                // The whole collection goes to the service as JSON text; a RemoteException or
                // JSONException is only printed, and the service then keeps whatever it had
                // before.
                remoteService.setDataCollection(mDataCollectionWrapper.getDataCollection().toJson().toString());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        //SSID
        SsidGetter mSsidGetter = SsidGetter.getInstance();
        String ssid = mSsidGetter.getSsid(getApplicationContext(), mLog);
        WifiDirectUtils.saveSsid(ssid);

        if (isOtgSupported) {
            // The listener added here is removed under the same isOtgSupported check in onDestroy;
            // if the flag changed in between, the add and the remove would not pair up.
            OTGManager.initialize(getApplicationContext(), mLog, null).addListener(ContentOTGTransferServerTransferActivity.this);
        }
    }

    @Override
    protected void onDestroy() {
        // Each receiver is unregistered only while it is still set and is then nulled, so a
        // repeated call skips it.
        super.onDestroy();
        if (inactivityReceiver != null) {
            unregisterReceiver(inactivityReceiver);
            inactivityReceiver = null;
        }
        if (cancelledReceiver != null) {
            unregisterReceiver(cancelledReceiver);
            cancelledReceiver = null;
        }
        if (startTransferReceiver != null) {
            unregisterReceiver(startTransferReceiver);
            startTransferReceiver = null;
        }

        // Clean up listener
        if (isOtgSupported) {
            OTGManager.initialize(getApplicationContext(), mLog, null).removeListener(ContentOTGTransferServerTransferActivity.this);
        }
    }

    @Override
    protected final boolean isConnectedToPeer() {
        // Fixed answers for the base class: this screen never reports a peer connection and always
        // reports the transfer as cancelled.
        return false;
    }

    @Override
    protected final boolean isTransferCancelled() {
        return true;
    }

    @Override
    protected final void showCancelledDialog() {
        // Shows the not-completed view, the Wi-Fi warning and the animation, in the same order the
        // cancellation receiver uses.
        showComplete(false);
        showWifiWarning();
        startAnimation();
    }

    @Override
    protected final void relaunchApp() {
        // Relaunching only puts back the OTG source transfer layout; no activity is started.
        setContentView(R.layout.otg_source_transfer_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setInstrumentationName("SourceTransferringContentView");
    }

    @Override
    protected final IntentFilter createProgressFilter() {
        // Progress updates come from the global progress broadcast action rather than from a
        // service started by this screen.
        return new IntentFilter("com.minonia.p2p.ACTION_GLOBAL_PROGRESS");
    }

    @Override
    protected final void startProgressService() {
        
    }

    @Override
    protected final String getStatusText() {
        return getString(R.string.transfer_status_text);
    }

    @Override
    protected final void finishTransfer(boolean transferCancelled) {

        Intent serverEndIntent = new Intent(getApplicationContext(), ContentTransferServerEnd.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing end screen in the task is reused and the
        // screens above it are removed; the cancelled extra is added only when true, so a normal
        // finish carries no extra.
        serverEndIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (transferCancelled)
            serverEndIntent.putExtra("transfer_cancelled", true);

        startActivity(serverEndIntent);
    }

    @Override
    protected final Object getLogContext() {
        return "MCT_TransferProgressSource";
    }

    /*********************************************************************************************
     *  MtpClient listener callbacks
     */
    @Override
    public final void onDeviceAdded(UsbDevice usbDevice, MtpDevice mtpDevice) {
    }

    @Override
    public final void onDeviceRemoved(UsbDevice usbDevice, MtpDevice mtpDevice) {
    }

    @Override
    public final void disableButtons() {
        // Loss of the MTP device is shown as a lost connection; enableButtons has no matching
        // action.
        showConnectionLost();
    }

    @Override
    public final void enableButtons() {

    }
}
