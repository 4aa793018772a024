package com.bridato.syncdrive.android.ui.cloudfallback.activities;

import android.view.View;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractContentTransferEndActivity;

/**
 * The last screen of a cloud restore, after the feedback: the restore is complete and Exit leaves
 * the app.
 */
public class ContentRestoreEndActivity extends AbstractContentTransferEndActivity implements View.OnClickListener {

    @Override
    protected final Object getLogContext() {
        return "MCT_ExitCloudRestore";
    }

    @Override
    protected final void initViews() {
        super.initViews();
        setActionBarTitleRes(R.string.F);
    }

    @Override
    protected final void showSummary() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.exit_button) {
            SyncDrive.exitApplication(getApplicationContext());
        }
    }
}
