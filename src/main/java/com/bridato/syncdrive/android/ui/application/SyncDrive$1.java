package com.bridato.syncdrive.android.ui.application;

import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.ui.R;
import com.minonia.util.Log;

import java.io.File;

/**
 * Start-up work off the main thread: makes the app's folder on the storage, where received
 * content is saved (named after the app, like the transfer screens name it).
 */
class SyncDrive$1 extends AsyncTask<Void, Void, Boolean> {

    private final SyncDrive syncDrive;

    SyncDrive$1(SyncDrive syncDrive, Log log) {
        super(log);
        this.syncDrive = syncDrive;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File folder = new File(syncDrive.mDataStorage.getStoragePath("application.SyncDrive"),
                syncDrive.mResources.getString(R.string.app_name));
        boolean ready = folder.isDirectory() || folder.mkdirs();
        log.debug("application.SyncDrive", "app folder %s ready: %b", folder, ready);
        return ready;
    }
}
