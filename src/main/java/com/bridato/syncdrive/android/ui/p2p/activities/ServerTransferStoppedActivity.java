/*
 * Shows a stopped-transfer dialog that back cannot dismiss and, on creation, broadcasts that the
 * server cancelled the transfer, choosing the OTG action when an OTG device is attached and the
 * general action otherwise. The exit button is the way out, and it exits the application.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.minonia.android.ui.widgets.DialogButtons;
import com.minonia.android.ui.widgets.DialogTitle;
import com.minonia.mct.sdk.otg.OTGManager;

public class ServerTransferStoppedActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_layout);

        // When is_app_exit is true, the application exit is requested at once, yet the rest of
        // onCreate still builds the dialog and sends the broadcast.
        if(getIntent().hasExtra("is_app_exit") &&
                getIntent().getBooleanExtra("is_app_exit", false)) {
            SyncDrive.exitApplication(getApplicationContext());
        }

        ((DialogTitle) findViewById(R.id.dialog_title)).setTitle(R.string.transfer_stopped_title);
        ((TextView) findViewById(R.id.dialog_message)).setText(R.string.transfer_stopped_message);

        DialogButtons dlgButtons = (DialogButtons) findViewById(R.id.dialog_buttons);
        // Only a negative button is set; the click handler acts only on the exit_button id.
        dlgButtons.setNegativeButton(getString(R.string.exit_app), ServerTransferStoppedActivity.this);
        // The OTG manager is created here just to decide which cancel action to broadcast.
        OTGManager otgManager = OTGManager.initialize(getApplicationContext(), mLog, null);
        Intent broadCastIntent = otgManager.isDeviceAttached() ?
                new Intent("com.bridato.syncdrive.android.ui.otg.SERVER_CANCELLED_TRANSFER") :
                new Intent("com.bridato.syncdrive.android.ui.SERVER_CANCELLED_TRANSFER");
        sendBroadcast(broadCastIntent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clicks from any other view id are ignored.
        if(id == R.id.exit_button) {
            SyncDrive.exitApplication(getApplicationContext());
        }
    }

    /**
     * Back is swallowed so the dialog can only be left through the exit button.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }
}
