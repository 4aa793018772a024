package com.bridato.syncdrive.android.ui.application;

import com.bridato.syncdrive.android.model.application.InjectedApplication;

/**
 * The app's Application: sets the app up through SyncDrive when the process starts and injects
 * the screens from SyncDrive's object graph.
 */
public class SyncDriveApplication extends InjectedApplication {

    private SyncDrive syncDrive;

    @Override
    public void onCreate() {
        super.onCreate();
        syncDrive = new SyncDrive();
        syncDrive.initialize(this);
    }

    @Override
    public void inject(Object object) {
        syncDrive.inject(object);
    }

    @Override
    public void onTerminate() {
        syncDrive.onTerminate();
        super.onTerminate();
    }
}
