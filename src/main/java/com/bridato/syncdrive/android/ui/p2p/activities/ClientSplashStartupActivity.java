/*
 * Shows the splash layout and, three seconds after startSplashDelay runs, hands any USB on-the-go
 * device to OTGManager before moving on to ClientContentTransferIntro and finishing this screen.
 * The device comes from the launching intent's "device" extra, or OTGManager searches for one when
 * that extra is absent. OTG handling happens only when isOtgSupported is set, and an exception
 * while setting up OTG calls SyncDrive.exitApplication.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.annotation.SuppressLint;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.minonia.mct.sdk.otg.OTGManager;

@SuppressLint("Registered")
public class ClientSplashStartupActivity extends MctStartupActivity {
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_splash);
	}
	
	@Override
	protected final void startSplashDelay() {
		//wait three seconds before leaving the splash page
		new Handler().postDelayed(new Runnable(){
			@Override
		    public void run() {
				// Without OTG support no device is examined, and the flow goes straight to the
				// intro screen.
				if (isOtgSupported) {
					UsbDevice usbDevice = getIntent().getParcelableExtra("device");
					if (usbDevice!=null && OTGManager.isIosDevice(usbDevice)) {
						try {
							Log.d(tag, "Found iOS Device(1): (MCTSDK-OTG)");
							OTGManager.initialize(getApplicationContext(), mLog, null).onOtgModeChanged(usbDevice);
						} catch (Exception e) {
							SyncDrive.exitApplication(getApplicationContext());
						}										
					} else if (usbDevice!=null) {
						try {
							Log.d(tag, "Found Device(1): (MCTSDK-OTG)");
							OTGManager.initialize(getApplicationContext(), mLog, null).onOtgModeChanged(usbDevice);
						} catch (Exception e) {
							SyncDrive.exitApplication(getApplicationContext());
						}
					} else {
						try {
							Log.d(tag, "Probing Device: (MCTSDK-OTG)");
							// No device came with the intent, so OTGManager searches for one; a
							// null result leaves OTG untouched.
							UsbDevice obtainedUsbDevice = OTGManager.findOtgDevice(getApplicationContext());
							if (obtainedUsbDevice!=null) {
								if (obtainedUsbDevice!=null && OTGManager.isIosDevice(obtainedUsbDevice)) {
									Log.d(tag, "Found iOS Device(2): (MCTSDK-OTG)");
									OTGManager.initialize(getApplicationContext(), mLog, null).onOtgModeChanged(obtainedUsbDevice);
								} else {
									Log.d(tag, "Found Device(2): (MCTSDK-OTG)");
									OTGManager.initialize(getApplicationContext(), mLog, null).onOtgModeChanged(obtainedUsbDevice);
				                    // Only this probed, non-iOS path records status "300" in the
				                    // OTG data collection.
				                    mDataCollectionWrapper.getDataCollection().getOtg().put("status", "300");
								}
							}
						} catch (Exception e) {
							SyncDrive.exitApplication(getApplicationContext());
						}
					}
				}
				launchActivity(ClientContentTransferIntro.class);
				finish();
		    }
		}, 3000);
	}

	@Override
	protected final Object getLogContext() {
		return "MCT_SplashPage";
	}
}
