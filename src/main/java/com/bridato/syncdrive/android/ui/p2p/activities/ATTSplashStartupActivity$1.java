/*
 * Polls on a background thread until the startup activity has both its content transfer object and
 * its remote service connection. When OTG is supported, it then passes a USB device to OTGManager:
 * the one from the launch intent, or else one found by probing. After that it opens the intro
 * screen and finishes the splash. The first wait is 2.5 seconds and each later one is 1.25
 * seconds, and the loop stops early once the activity is finishing.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.minonia.mct.sdk.otg.OTGManager;

class ATTSplashStartupActivity$1 implements Runnable {

    /**
     * Owning splash activity; every piece of state read here (mMobileContentTransfer,
     * remoteService, the launch intent, mLog) comes from it.
     */
    final ATTSplashStartupActivity activity;

    ATTSplashStartupActivity$1(ATTSplashStartupActivity activity) {
        this.activity = activity;
    }

    // Waits for the service connection, hands any attached OTG device over, then opens the overview
    @Override
    public void run() {
        // Counts failed polls only to pick the sleep length: 0 gives the longer first delay, and
        // any later value gives the shorter one.
        int numOfTimesToTry = 0;
        while (true) {
            try {
                if (numOfTimesToTry == 0) {
                    Thread.sleep(2500);
                } else {
                    Thread.sleep(1250);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Checked after each sleep, so a splash closed by the user ends the thread instead of
            // launching the next screen.
            if (this.activity.isFinishing()) {
                return;
            }
            // Called again on every pass; the loop keeps going until both fields tested below are
            // set.
            this.activity.connectToService();
            if (this.activity.mMobileContentTransfer != null && this.activity.remoteService != null) {
                if (ATTSplashStartupActivity.isOtgSupported) {
                    Intent intent = this.activity.getIntent();
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
                    // A non-iOS device from the intent takes the first branch, no device leads to
                    // probing, and an iOS device goes to the final else. Each path hands the
                    // device to onOtgModeChanged, and any exception there exits the whole
                    // application.
                    if (device == null || !OTGManager.isIosDevice(device)) {
                        if (device != null) {
                            try {
                                Log.d(ATTSplashStartupActivity.tag, "Found Device(1): (MCTSDK-OTG)");
                                OTGManager.initialize(this.activity.getApplicationContext(), this.activity.mLog, null).onOtgModeChanged(device);
                            } catch (Exception ex) {
                                SyncDrive.exitApplication(this.activity.getApplicationContext());
                            }
                        } else {
                            try {
                                Log.d(ATTSplashStartupActivity.tag, "Probing Device: (MCTSDK-OTG)");
                                // Probing covers a launch without a device extra; a null result
                                // skips OTG setup and the intro screen still opens.
                                UsbDevice dontListenForAnyActions = OTGManager.findOtgDevice(this.activity.getApplicationContext());
                                if (dontListenForAnyActions != null) {
                                    if (dontListenForAnyActions == null || !OTGManager.isIosDevice(dontListenForAnyActions)) {
                                        Log.d(ATTSplashStartupActivity.tag, "Found Device(2): (MCTSDK-OTG)");
                                        OTGManager.initialize(this.activity.getApplicationContext(), this.activity.mLog, null).onOtgModeChanged(dontListenForAnyActions);
                                        // Only a probed non-iOS device records this status in the
                                        // OTG data collection.
                                        this.activity.mDataCollectionWrapper.getDataCollection().getOtg().put("status", "300");
                                    } else {
                                        Log.d(ATTSplashStartupActivity.tag, "Found iOS Device(2): (MCTSDK-OTG)");
                                        OTGManager.initialize(this.activity.getApplicationContext(), this.activity.mLog, null).onOtgModeChanged(dontListenForAnyActions);
                                    }
                                }
                            } catch (Exception e2) {
                                SyncDrive.exitApplication(this.activity.getApplicationContext());
                            }
                        }
                    } else {
                        try {
                            Log.d(ATTSplashStartupActivity.tag, "Found iOS Device(1): (MCTSDK-OTG)");
                            OTGManager.initialize(this.activity.getApplicationContext(), this.activity.mLog, null).onOtgModeChanged(device);
                        } catch (Exception e3) {
                            SyncDrive.exitApplication(this.activity.getApplicationContext());
                        }
                    }
                }
                // Reached once the connection exists, whether or not OTG setup ran; finish takes
                // the splash off the back stack.
                this.activity.launchActivity(MobileContentTransferIntro.class);
                this.activity.finish();
                return;
            }
            numOfTimesToTry++;
        }
    }
}
