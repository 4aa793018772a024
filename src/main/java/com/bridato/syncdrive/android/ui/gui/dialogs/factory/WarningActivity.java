/*
 * Shows the warning as a CustomAlertDialog over an activity with no layout of its own, and ties
 * the two together. OK calls onOk, cancelling the dialog finishes the activity, and destroying the
 * activity dismisses the dialog. Subclasses change what OK does by overriding onOk.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A warning shown as a dialog over the app: the title and body come in the extras "TITLE_FULL" and
 * "BODY_FULL"; OK or back closes it.
 */
public class WarningActivity extends Activity {

    /**
     * Null once onDestroy has run.
     */
    private CustomAlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = DialogFactory.createDialog(new DialogDetails(this, DialogDetails.MessageType.WARNING,
                getIntent().getStringExtra("TITLE_FULL"), getIntent().getStringExtra("BODY_FULL"),
                getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onOk();
                    }
                }));
        dialog.setOwnerActivity(this);
        // Back cancels the dialog instead of clicking a button, so the activity finishes without
        // calling onOk.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so a dialog that is still showing does not outlive its activity's window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        super.onDestroy();
    }

    protected void onOk() {
        finish();
    }
}
