/*
 * Shows the summary screen after a cloud restore finishes and decides what its main button does.
 * The layout comes from getLayoutId and onCreate reveals a custom toolbar title. onClick branches
 * on two boolean resources: one path may start an auto-connect attempt on its own thread, hands
 * the transfer object to an InAppFeedbackAsyncTask with feedback type 1 and closes this screen;
 * the other uploads collected data and exits the whole application.
 */
package com.bridato.syncdrive.android.ui.cloudfallback.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackAsyncTask;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractTransferSummaryActivity;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;

public class RestoreCompletedActivity extends AbstractTransferSummaryActivity {
    @Override
    protected final int getLayoutId() {
        return R.layout.l;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title view is only looked up when an action bar exists, and it is searched from the
        // decor view, which covers the whole window rather than just this activity's content
        // layout.
        if (getSupportActionBar() != null) {
            // display the custom toolbar title
            TextView toolbarCustomTitle = (TextView) getWindow()
                    .getDecorView().findViewById(R.id.t);
            if (toolbarCustomTitle != null) {
                toolbarCustomTitle.setText(R.string.F);
                toolbarCustomTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.aw) {
            if (getResources().getBoolean(R.bool.M)) {
                if (getResources().getBoolean(R.bool.P)) {
                    // tryAutoConnect runs on a separate thread so the click handler does not
                    // block; the feedback task and finish go ahead without waiting for it.
                    new Thread(
                            new Runnable() {

                                @Override
                                public void run() {
                                    tryAutoConnect(mAutoConnectionHandler, true, false);
                                }
                            }
                    ).start();
                }
                // With type 1 the task opens InAppFeedbackActivity when feedback is due, or the
                // content restore end screen otherwise, so this screen can finish right away.
                InAppFeedbackAsyncTask inAppFeedbackAsyncTask = new InAppFeedbackAsyncTask(mLog,
                        getApplicationContext(), mPreferencesEndPoint,
                        1);
                inAppFeedbackAsyncTask.execute(new MobileContentTransfer[]{mMobileContentTransfer});
                finish();
            } else {
                uploadDataCollection();
                SyncDrive.exitApplication(this);
            }
        }
    }

    @Override
    protected final Object getLogContext() {
        return "MCT_CloudRestoreCompleted";
    }
}
