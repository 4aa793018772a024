/*
 * Shows a dialog-style screen with a resume-restore title and positive and negative buttons, both
 * wired to this activity as listener; pressing either one closes the screen.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.android.ui.widgets.DialogButtons;
import com.minonia.android.ui.widgets.DialogTitle;

public class ResumeRestoreActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_layout);
        DialogTitle dialogTitle = (DialogTitle) findViewById(R.id.dialog_title);
        dialogTitle.setTitle(R.string.resume_restore_title);
        findViewById(R.id.dialog_message);

        DialogButtons dialogButtons = (DialogButtons) findViewById(R.id.dialog_buttons);
        dialogButtons.setPositiveButton(getString(R.string.resume_restore_button_positive), this);
        dialogButtons.setNegativeButton(getString(R.string.resume_restore_button_negative), this);
    }

    @Override
    public void onClick(View view) {
        // The clicked view's id does not choose an action: both buttons end in finish and no
        // result is set.
        view.getId();
        finish();
    }
}
