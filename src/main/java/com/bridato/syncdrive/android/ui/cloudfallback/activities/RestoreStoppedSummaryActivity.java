/*
 * Shows the summary after a cloud restore was stopped. It reuses layout l from the completed
 * screen but sets its own title and texts, and its button only exits the application.
 */
package com.bridato.syncdrive.android.ui.cloudfallback.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractTransferSummaryActivity;

public class RestoreStoppedSummaryActivity extends AbstractTransferSummaryActivity {
    @Override
    protected final int getLayoutId() {
        return R.layout.l;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitleText((CharSequence) getResources().getString(R.string.G));
    }

    /**
     * Runs after super.initViews, so these two texts replace whatever the base class put in views
     * aA and aw; both views must exist in layout l.
     */
    @Override
    protected final void initViews() {
        super.initViews();
        ((TextView) findViewById(R.id.aA)).setText(R.string.B);
        ((TextView) findViewById(R.id.aw)).setText(R.string.ad);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.aw) {
            SyncDrive.exitApplication(this);
        }
    }

    @Override
    protected final Object getLogContext() {
        return "MCT_CloudRestoreStopped";
    }
}
