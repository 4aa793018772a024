/*
 * Splash screen that shows its layout and records in data collection whether it was opened from
 * the remind-me notification. It also starts the polling thread that moves on to the intro screen.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.bridato.syncdrive.android.ui.R;

@SuppressLint("Registered")
public class ATTSplashStartupActivity extends MctStartupActivity {

    /**
     * Holds the polling thread started by startSplashDelay.
     */
    Thread splashThread = null;

    @Override
    protected final Object getLogContext() {
        return "MCT_SplashPage";
    }

    @Override
    protected final void startSplashDelay() {
        splashThread = new Thread(new ATTSplashStartupActivity$1(this));
        splashThread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.att_splash_startup);

        Bundle extras = getIntent().getExtras();
        // Set to false first on every create; only a matching notification extra below switches it
        // to true.
        mDataCollectionWrapper.getDataCollection().getApplication().put("notification_launch", "false");
        if (getResources().getBoolean(R.bool.remind_me_notification_enabled) && extras != null
                && extras.containsKey("remind_me_notification")) {
            int notificationId = extras.getInt("remind_me_notification");

            // Id of the remind-me notification
            if (notificationId == 1234) {
                mDataCollectionWrapper.getDataCollection().getApplication().put("notification_launch", "true");
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Removes the notification once the app has been opened from it.
                notificationManager.cancel(notificationId);
            }
        }
    }
}
