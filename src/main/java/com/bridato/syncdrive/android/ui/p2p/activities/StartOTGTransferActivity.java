/*
 * Broadcasts the OTG start-transfer action once when created, then finishes on its first resume,
 * so the start_otg_transfer layout is shown only briefly.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.os.Bundle;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;

public class StartOTGTransferActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_otg_transfer);
        sendBroadcast(new Intent("com.bridato.syncdrive.android.ui.otg.SERVER_START_TRANSFER"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        finish();
    }

    /**
     * Back is ignored; the activity closes itself in onResume instead.
     */
    @Override
    public void onBackPressed() {
        /* Ignore. */
    }

}
