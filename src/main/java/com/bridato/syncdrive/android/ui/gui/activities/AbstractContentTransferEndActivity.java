package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;

/**
 * Base of the last screen of a transfer: says whether the transfer completed or was stopped
 * (extra transfer_cancelled) and offers the exit button, whose clicks go to the subclass.
 */
public abstract class AbstractContentTransferEndActivity extends ContentTransferBaseActivity implements View.OnClickListener {

    /** The row of the exit button. */
    protected View defaultButtonsView;

    /** Shows what the transfer moved, where the screen offers it. */
    protected abstract void showSummary();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_transfer_end);
        initViews();
        showSummary();
    }

    protected void initViews() {
        defaultButtonsView = findViewById(R.id.default_buttons_layout);
        findViewById(R.id.exit_button).setOnClickListener(this);
        ((TextView) findViewById(R.id.end_message_text)).setText(getIntent().getBooleanExtra("transfer_cancelled", false)
                ? R.string.transfer_end_cancelled : R.string.transfer_end_complete);
    }
}
