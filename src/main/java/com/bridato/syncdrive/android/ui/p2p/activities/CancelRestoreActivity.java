/*
 * Confirmation dialog for cancelling a restore. The positive button stops the remote server on a
 * background thread, and either button closes the dialog.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;
import android.view.View;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.minonia.android.ui.widgets.DialogButtons;
import com.minonia.android.ui.widgets.DialogTitle;

public class CancelRestoreActivity extends ContentTransferBaseActivity implements View.OnClickListener {

    @Override
    protected final Object getLogContext() {
        return "MCT_RestoreCancel";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cancel_restore);

        final DialogTitle titleWidget = (DialogTitle) findViewById(R.id.dialog_title);
        titleWidget.setTitle(R.string.cancel_restore_title);
        // Only a title and two buttons are used, so the layout's extra view is hidden.
        findViewById(R.id.dialog_extra_view).setVisibility(View.GONE);
        final DialogButtons buttonsWidget = (DialogButtons) findViewById(R.id.dialog_buttons);
        // Both buttons report to onClick, which tells them apart by view id.
        buttonsWidget.setPositiveButton(getString(R.string.cancel_restore_primary), this);
        buttonsWidget.setNegativeButton(getString(R.string.cancel_restore_secondary), this);
    }


    @Override
    public void onClick(final View view) {
        // Only the confirm button triggers the stop; the remote call runs on its own thread, and
        // finish does not wait for it.
        if (view.getId() == R.id.confirm_button) {
            final Thread thread = new Thread(new CancelRestoreActivity$1(this));
            thread.start();
        }
        // Return to the previous activity
        finish();
    }
}
