/*
 * Fills the transfer data collection from the selected categories off the UI thread, then posts
 * the follow-up step.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.p2p.DataCollectionPopulator;

import java.util.ArrayList;

class ClientContentTransferActivity$2 implements Runnable {

    final ClientContentTransferActivity activity;
    final ArrayList selectedList;

    ClientContentTransferActivity$2(ClientContentTransferActivity clientContentTransferActivity, ArrayList arrayList) {
        this.activity = clientContentTransferActivity;
        this.selectedList = arrayList;
    }

    @Override
    public void run() {
        new DataCollectionPopulator(this.activity.mDataCollectionWrapper.getDataCollection(), this.selectedList, this.activity.mLog).populateTransfer();
        // Dismissing the dialog and launching the next screen touch the activity's UI, so they are
        // posted back to the main thread.
        this.activity.runOnUiThread(new ClientContentTransferActivity$2$1(this));
    }
}
