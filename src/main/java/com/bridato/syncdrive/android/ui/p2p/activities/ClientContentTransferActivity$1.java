/*
 * Builds the data collection entries for the current category selection on a background thread,
 * using the list captured when the adapter was loaded.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.p2p.DataCollectionPopulator;

import java.util.ArrayList;

class ClientContentTransferActivity$1 implements Runnable {

    final ClientContentTransferActivity activity;
    final ArrayList selectedList;

    ClientContentTransferActivity$1(ClientContentTransferActivity clientContentTransferActivity, ArrayList arrayList) {
        this.activity = clientContentTransferActivity;
        this.selectedList = arrayList;
    }

    @Override
    public void run() {
        new DataCollectionPopulator(this.activity.mDataCollectionWrapper.getDataCollection(), this.selectedList, this.activity.mLog).populateSelection();
    }
}
