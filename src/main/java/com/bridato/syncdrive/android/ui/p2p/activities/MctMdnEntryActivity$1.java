/*
 * Passes a click on the confirm button to validateAndSubmitMdn and ignores its return value.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.view.View;

class MctMdnEntryActivity$1 implements View.OnClickListener {
    final MctMdnEntryActivity activity;

    MctMdnEntryActivity$1(MctMdnEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.validateAndSubmitMdn();
    }
}
