package com.bridato.syncdrive.android.ui.p2p.activities;

import android.view.View;

/**
 * The close button of a text page: leaves the page.
 */
class MctLegalNotice$1 implements View.OnClickListener {

    final MctLegalNotice activity;

    MctLegalNotice$1(MctLegalNotice activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
