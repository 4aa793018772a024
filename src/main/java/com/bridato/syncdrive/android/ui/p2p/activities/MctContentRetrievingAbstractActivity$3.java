/*
 * Runs on the UI thread to show or update the progress text. The percentage is put into a
 * formatted string resource as a String, so that resource needs a %s placeholder; %d would throw.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.R;

class MctContentRetrievingAbstractActivity$3 implements Runnable {
    final MctContentRetrievingAbstractActivity activity;
    final int progress;

    MctContentRetrievingAbstractActivity$3(MctContentRetrievingAbstractActivity activity, int progress) {
        this.activity = activity;
        this.progress = progress;
    }

    public void run() {
        activity.showOrUpdateProgress(String.format(activity.getString(R.string.bE), String.valueOf(progress)));
    }
}
