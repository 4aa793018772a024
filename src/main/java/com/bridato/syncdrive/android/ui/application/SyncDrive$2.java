package com.bridato.syncdrive.android.ui.application;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Removes the contacts folder an earlier account left on the storage (SyncDrive.contactsPath):
 * the user is not provisioned, so nothing will sync those contacts. Runs on its own thread.
 */
class SyncDrive$2 extends Thread {

    private final SyncDrive syncDrive;

    SyncDrive$2(SyncDrive syncDrive) {
        this.syncDrive = syncDrive;
    }

    @Override
    public void run() {
        try {
            FileUtils.deleteDirectory(new File(SyncDrive.contactsPath));
            syncDrive.mLog.debug("application.SyncDrive", "removed %s", SyncDrive.contactsPath);
        } catch (IOException e) {
            syncDrive.mLog.warn("application.SyncDrive", "cannot remove %s", e, SyncDrive.contactsPath);
        }
    }
}
