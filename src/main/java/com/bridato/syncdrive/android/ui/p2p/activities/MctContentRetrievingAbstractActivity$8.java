/*
 * Posted on each failed retrieval attempt while Wi-Fi is on, just before the ten-second wait, to
 * replace the progress message.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.R;

class MctContentRetrievingAbstractActivity$8 implements Runnable {
    final MctContentRetrievingAbstractActivity activity;

    MctContentRetrievingAbstractActivity$8(MctContentRetrievingAbstractActivity activity) {
        this.activity = activity;
    }
    public void run() {
        activity.setProgressMessage(activity.getString(R.string.aZ));
    }
}
