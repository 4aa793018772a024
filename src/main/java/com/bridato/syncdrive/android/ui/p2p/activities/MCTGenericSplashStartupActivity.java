/*
 * Shows a splash screen and records whether the app was opened from the remind-me notification. It
 * then waits on a background thread for the service connection, passes any USB OTG device to the
 * OTG manager and opens the intro screen. onCreate only sets the layout and the notification data;
 * startSplashDelay runs the wait loop and the device hand-off. Any exception while passing a
 * device to the OTG manager calls exitApplication.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.minonia.mct.sdk.otg.OTGManager;

@SuppressLint("Registered")
public class MCTGenericSplashStartupActivity extends MctStartupActivity{

	Thread splashThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	setContentView(R.layout.mct_splash_activity);
    	
        final Bundle extras = getIntent().getExtras();
        // Defaults to false so every launch records a value; it is overwritten below only for the
        // matching notification.
        mDataCollectionWrapper.getDataCollection().getApplication().put("notification_launch", "false");
        if(getResources().getBoolean(R.bool.remind_me_notification_enabled) && extras != null && extras.containsKey("remind_me_notification")){
            int srcNotification = extras.getInt("remind_me_notification");
            // Only id 1234 counts as a notification launch, and that same id is then cancelled so
            // the notification is removed.
            if(srcNotification == 1234){
                mDataCollectionWrapper.getDataCollection().getApplication().put("notification_launch", "true");
              NotificationManager notificationManager = 
              (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.cancel(srcNotification);
            }
        }
}
	
	@Override
	protected final void startSplashDelay() {
	    // Waits until the service is connected, hands any attached USB device to the OTG manager
	    // and then opens the intro screen.
	    splashThread = new Thread(new Runnable() {

	        @Override
	        public void run() {
	            // Wait 6 seconds before the first check, then 3 seconds between retries
	            int sleepTime = 6000;
	            while (true) {
    	            try {
    	                // An interrupt only ends the current sleep early; the loop goes on to the
    	                // next check.
    	                Thread.sleep(sleepTime);
    	            } catch (InterruptedException e) {
    	                e.printStackTrace();
    	            }
                    // Checked after each sleep, so a splash that is closing stops the thread
                    // instead of opening the intro.
                    if (isFinishing()) {
                        return;
                    }
                    // Calls connectToService again until both mMobileContentTransfer and
                    // remoteService are set, with no limit on the number of tries; the first check
                    // comes after 6 seconds, then every 3.
                    connectToService();
                    if ((mMobileContentTransfer != null) && (remoteService != null)) {
                        break;
                    }
                    sleepTime = 3000;
	            }
	                
	            if (isOtgSupported) {
	            	// Find the USB device
	            UsbDevice device = (UsbDevice) getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
	            // A device supplied in the launching intent comes first; iOS and other devices are
	            // passed over the same way, and only the log text differs.
	            if (device != null && OTGManager.isIosDevice(device)){
	                try {
	                	Log.d(tag, "Found iOS Device(1): (MCTSDK-OTG)");
	                	OTGManager.initialize(getApplicationContext(), mLog, null).onOtgModeChanged(device);
	                } catch (Exception e) {
	                    SyncDrive.exitApplication(getApplicationContext());
	                }
	            }
	            else if (device != null) {
	                try {
	                	Log.d(tag, "Found Device(1): (MCTSDK-OTG)");
	                	OTGManager.initialize(getApplicationContext(), mLog, null).onOtgModeChanged(device);
	                } catch (Exception e) {
	                    SyncDrive.exitApplication(getApplicationContext());
	                }
	            }
	            else {
	                try {
	                	Log.d(tag, "Probing Device: (MCTSDK-OTG)");
	                	// With no device in the intent, probes for one that is already attached;
	                	// when a non-iOS device is found this way, the OTG status 300 is also
	                	// recorded.
	                	device = OTGManager.findOtgDevice(getApplicationContext());
	                	if (device != null){
		                	if (device != null && OTGManager.isIosDevice(device)){
		                		Log.d(tag, "Found iOS Device(2): (MCTSDK-OTG)");
		            			OTGManager.initialize(getApplicationContext(), mLog, null).onOtgModeChanged(device);
		            		}
		            		else{
		            			Log.d(tag, "Found Device(2): (MCTSDK-OTG)" );
		            			OTGManager.initialize(getApplicationContext(), mLog, null).onOtgModeChanged(device);
		            			mDataCollectionWrapper.getDataCollection().getOtg().put("status", "300");
		            		}
	                	}
	                } catch (Exception e) {
	                    SyncDrive.exitApplication(getApplicationContext());
	                }
	            }
	            }
	            // Launch the intro screen
	            launchActivity(MobileContentTransferIntro.class);
	            // Reached after the OTG step, including when no device was found or OTG is
	            // unsupported; it closes the splash once the intro has been launched.
	            finish();
	        }

	    });
	    // The thread is started without being joined; splashThread only keeps a reference to it.
	    splashThread.start();
	}
	
	@Override
	protected final Object getLogContext()
	{
	    return "MCT_SplashPage";
	}

}
