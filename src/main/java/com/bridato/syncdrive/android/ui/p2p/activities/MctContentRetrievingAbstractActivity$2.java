/*
 * Handles broadcasts carrying the progress percentage extra and, for values above zero, posts a
 * MctContentRetrievingAbstractActivity$3 runnable that shows that percentage on the activity's UI
 * thread.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class MctContentRetrievingAbstractActivity$2 extends BroadcastReceiver {
    MctContentRetrievingAbstractActivity activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA")) {
            final int percentage = intent.getIntExtra("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA", 0);
            // getIntExtra falls back to 0 when the value cannot be read as an int, so such a value
            // is dropped here just like zero.
            if (percentage > 0) {
                this.activity.runOnUiThread(new MctContentRetrievingAbstractActivity$3(this.activity, percentage));
            }
        }
    }
}
