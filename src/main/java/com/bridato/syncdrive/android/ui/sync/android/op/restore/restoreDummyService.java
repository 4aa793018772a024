package com.bridato.syncdrive.android.ui.sync.android.op.restore;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Empty started service that keeps the app's process alive while the summary screen waits for
 * the restore to write contacts, messages and call logs.
 */
public class restoreDummyService extends Service {

    public static boolean isRunning;

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
