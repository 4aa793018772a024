package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.Activity;
import android.app.Dialog;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Makes the app's dialogs from DialogDetails, and closes them.
 */
@Singleton
public class DialogFactory {

    @Inject
    public DialogFactory() {
    }

    public static CustomAlertDialog createDialog(DialogDetails details) {
        return new CustomAlertDialog(details);
    }

    /** Closes a dialog shown over the activity, if it is still showing. */
    public void dismissDialog(Activity activity, Dialog dialog) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
