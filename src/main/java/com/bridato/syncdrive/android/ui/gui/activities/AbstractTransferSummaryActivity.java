package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;

/**
 * Base of the screens shown at the end of a transfer or restore: sets the layout, finds the header
 * and message labels, counts the messages to be written and sends the Next button's clicks to
 * onClick.
 */
public abstract class AbstractTransferSummaryActivity extends ContentTransferBaseActivity implements View.OnClickListener {

    protected static final String TAG = "AbstractTransferSummaryActivity";

    protected TextView headerView;
    protected TextView messageView;
    /** SMS and MMS the source sent, as the restore recorded them in RESTORE_DETAILS. */
    protected long totalMessagesTransferred;

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        SharedPreferences details = getSharedPreferences("RESTORE_DETAILS", MODE_PRIVATE);
        totalMessagesTransferred = details.getLong("RESTORE_sms.sync_TOTALCOUNT", 0L)
                + details.getLong("RESTORE_mms.sync_TOTALCOUNT", 0L);
        initViews();
    }

    /** Finds the labels and the Next button (summary_next_button, or aw in the restore layout). */
    protected void initViews() {
        headerView = (TextView) findViewById(R.id.summary_header);
        messageView = (TextView) findViewById(R.id.aA);
        for (int id : new int[]{R.id.summary_next_button, R.id.aw}) {
            View next = findViewById(id);
            if (next != null) {
                next.setOnClickListener(this);
            }
        }
    }

    /** Shows whether everything arrived. */
    protected final void updateLabels() {
        int text = isTransferIncomplete() ? R.string.transfer_incomplete : R.string.transfer_complete;
        if (headerView != null) {
            headerView.setText(text);
        }
    }

    /** True when some items of the transfer failed. */
    protected final boolean isTransferIncomplete() {
        return mMobileContentTransfer != null && mMobileContentTransfer.getFailedItemsCount() > 0;
    }
}
