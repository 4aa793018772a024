/*
 * Stops the remote transfer server off the UI thread; it does nothing when the service is not
 * bound and only logs a RemoteException.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.RemoteException;

class CancelRestoreActivity$1 implements Runnable {

    final CancelRestoreActivity activity;

    CancelRestoreActivity$1(CancelRestoreActivity cancelRestoreActivity) {
        this.activity = cancelRestoreActivity;
    }

    @Override
    public void run() {
        if (this.activity.remoteService != null) {
            try {
                this.activity.remoteService.stopServer();
            } catch (RemoteException e) {
                this.activity.mLog.error("CancelRestoreActivity", "Error mServiceInterface.stopServer()", e, new Object[0]);
            }
        }
    }
}
