package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.DialogInterface;

/**
 * Button listener of the app's dialogs: the positive button calls onPositiveButtonPressed, which
 * closes the dialog when the listener was made to close it.
 */
public class DialogListener implements DialogInterface.OnClickListener {

    private final boolean closeDialog;
    private DialogInterface dialog;

    public DialogListener() {
        this(true);
    }

    public DialogListener(boolean closeDialog) {
        this.closeDialog = closeDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog = dialog;
        if (which == DialogInterface.BUTTON_POSITIVE) {
            onPositiveButtonPressed();
        }
    }

    public void onPositiveButtonPressed() {
        if (closeDialog && dialog != null) {
            dialog.dismiss();
        }
    }
}
