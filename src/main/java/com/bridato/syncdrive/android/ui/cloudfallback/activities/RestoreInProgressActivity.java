/*
 * Drives the screen shown while a cloud restore runs, by overriding the hooks of the target-side
 * transfer progress activity. onCreate sets the first ETA and status texts and calls
 * onTransferReady at once. A finished transfer opens RestoreCompletedActivity, while
 * finishWithResult uploads data collection and opens RestoreStoppedSummaryActivity. The peer is
 * reported as always connected and the transfer as never cancelled, and the connection-lost and
 * close hooks do nothing.
 */
package com.bridato.syncdrive.android.ui.cloudfallback.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractTargetTransferInProgressActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

public class RestoreInProgressActivity extends AbstractTargetTransferInProgressActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These texts are set after super.onCreate and before onTransferReady, so they show until
        // progress updates replace them.
        etaTextView.setText(R.string.u);
        statusTextView.setText(R.string.A);
        // the launcher service has connected the transfer service: the restore starts now
        onTransferReady();
    }

    /**
     * Swaps in layout m, turns the stop state back on and sets etaSuffix from string cv.
     */
    @Override
    protected final void relaunchApp() {
        setContentView(R.layout.m);

        setStopEnabled(true);
        etaSuffix = getString(R.string.cv);
    }
    
    /**
     * The flag only switches the action bar title, to string H while stopping is allowed and to
     * string F otherwise; no button state is changed here.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected final void setStopEnabled(boolean enabled) {
        if (enabled) {
            setActionBarTitleRes(R.string.H);
        } else {
            setActionBarTitleText((CharSequence) getResources().getString(R.string.F));
        }
    }

    /**
     * Fixed to true; together with the empty showConnectionLost, connection loss has no effect on
     * this screen.
     */
    @Override
    protected final boolean isConnectedToPeer() {
        return true;
    }
    

    @Override
    protected final void showConnectionLost() {
        // Nothing to do here
    }

    @Override
    protected final int[] getProgressMessages() {
        return new int[]{R.string.y, R.string.z};
    }

    @Override
    protected final void onCloseRequested() {
        // Nothing to do here
    }

    /**
     * Stopping needs confirmation. The positive button (string eT) shows a toast and calls
     * stopTransfer2. The negative button (string eb) has no listener, so it only dismisses the
     * dialog.
     */
    @Override
    protected final void onStopRequested() {
        AlertDialog warningDialog = DialogFactory.createDialog(new DialogDetails(this,
                DialogDetails.MessageType.WARNING,
                getString(R.string.v),
                getString(R.string.w), getString(R.string.eT),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(RestoreInProgressActivity.this, getString(R.string.x), Toast.LENGTH_SHORT)
                                .show();
                        stopTransfer2();
                    }
                }, getString(R.string.eb), null));

        warningDialog.setOwnerActivity(this);
        warningDialog.show();
    }

    @Override
    protected final boolean isTransferCancelled() {
        return false;
    }

    @Override
    protected final void onTransferDone() {
        launchActivity(RestoreCompletedActivity.class);
    }

    /**
     * The result code is ignored, so every stop ends the same way: data collection is uploaded and
     * the stopped summary opens.
     */
    @Override
    protected final void finishWithResult(int resultCode) {
        uploadDataCollection();
        launchActivity(RestoreStoppedSummaryActivity.class);
    }

    /**
     * The device-id instruction view is null-checked before it is hidden, whereas sizeTextView is
     * hidden directly.
     */
    @Override
    protected final void initViews() {
        super.initViews();
        // we do not need to show this information on UI
        TextView deviceIdInstructionTextView = (TextView) findViewById(R.id.bj);
        if (deviceIdInstructionTextView != null) {
            deviceIdInstructionTextView.setVisibility(View.GONE);
        }
        sizeTextView.setVisibility(View.GONE);
    }

    @Override
    protected final Object getLogContext() {
        return "MCT_CloudRestoreProgress";
    }
}
