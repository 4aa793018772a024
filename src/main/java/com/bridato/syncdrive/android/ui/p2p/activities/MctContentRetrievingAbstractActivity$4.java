/*
 * Click listener for the negative button of the connection error dialog. It only dismisses the
 * dialog and does not act on the screen or its state.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.DialogInterface;

/**
 * Negative button of the connection error dialog: closes it.
 */
class MctContentRetrievingAbstractActivity$4 implements DialogInterface.OnClickListener {
    final MctContentRetrievingAbstractActivity activity;

    MctContentRetrievingAbstractActivity$4(MctContentRetrievingAbstractActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
