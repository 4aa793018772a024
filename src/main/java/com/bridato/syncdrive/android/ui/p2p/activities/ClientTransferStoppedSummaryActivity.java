/*
 * Summary screen for a stopped transfer. It reuses the shared transfer_summary layout, picks the
 * message by whether the transfer is incomplete, and exits the application when the next button is
 * pressed.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;
import android.view.View;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractTransferSummaryActivity;

public class ClientTransferStoppedSummaryActivity extends AbstractTransferSummaryActivity {

	private static String	logTag	= "ClientTransferStoppedSummaryActivity";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setActionBarTitleRes(R.string.transfer_stopped_title);
	}

	@Override
	protected final void initViews() {
		super.initViews();

        if (isTransferIncomplete()) {
            messageView.setText(R.string.transfer_incomplete);
        } else {
            messageView.setText(R.string.transfer_stopped_message);
        }
		headerView.setText(R.string.transfer_stopped_header);
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.transfer_summary;
	}

	@Override
	public void onClick(final View v) {
		// Only summary_next_button reacts; clicks on any other view are ignored.
		if (v.getId() == R.id.summary_next_button) {
			SyncDrive.exitApplication(getApplicationContext());
		}
	}

	@Override
	protected final Object getLogContext() {
		return "MCT_TransferSummaryStopped";
	}

}
