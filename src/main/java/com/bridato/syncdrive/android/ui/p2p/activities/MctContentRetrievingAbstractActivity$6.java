/*
 * A UI-thread step that calls onDownloadComplete and then shows a progress dialog.
 * downloadServerContent posts it before the navigation runnable.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.R;

class MctContentRetrievingAbstractActivity$6 implements Runnable {
    final MctContentRetrievingAbstractActivity activity;

    MctContentRetrievingAbstractActivity$6(MctContentRetrievingAbstractActivity activity) {
        this.activity = activity;
    }
    public void run() {
        activity.onDownloadComplete();
        activity.showProgressDialogRes(R.string.bb);
    }
}
