/*
 * UI-thread step after transfer population: closes the progress dialog, releases the OTG listener
 * subscription, then opens the in-progress screen.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

class ClientContentTransferActivity$2$1 implements Runnable {

    final ClientContentTransferActivity$2 populateTask;

    ClientContentTransferActivity$2$1(ClientContentTransferActivity$2 clientContentTransferActivity$2) {
        this.populateTask = clientContentTransferActivity$2;
    }

    @Override
    public void run() {
        this.populateTask.activity.dismissProgressDialog();
        this.populateTask.activity.createRestoreDetails();
        this.populateTask.activity.launchActivity(ClientInProgressActivity.class);
    }
}
