/*
 * Builds an AlertDialog from a DialogDetails in its constructor only, so changes made to the
 * details afterwards do not reach the dialog.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The app's alert dialog, built from DialogDetails.
 */
public class CustomAlertDialog extends AlertDialog {

    CustomAlertDialog(DialogDetails details) {
        super(details.getContext());
        setTitle(details.getTitle());
        setMessage(details.getMessage());
        // Only WARNING gets an icon; any other message type, or null, leaves the dialog without
        // one.
        if (details.getMessageType() == DialogDetails.MessageType.WARNING) {
            setIcon(android.R.drawable.ic_dialog_alert);
        }
        setButton(DialogInterface.BUTTON_POSITIVE, details.getPositiveText(), details.getPositiveListener());
        // Without negative text, the dialog has the positive button only.
        if (details.getNegativeText() != null) {
            setButton(DialogInterface.BUTTON_NEGATIVE, details.getNegativeText(), details.getNegativeListener());
        }
    }
}
