package com.bridato.syncdrive.android.ui.cloudfallback.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;

/**
 * Cloud upload start, opened by the launcher service on the source phone: it lists the phone's
 * categories, and Upload hands the launcher service the selection of all of them and its start
 * command (commands 1 and 2), as the launcher's own selection list does.
 */
public class ContentUploadActivity extends ContentTransferBaseActivity implements View.OnClickListener {

    @Override
    protected final Object getLogContext() {
        return "MCT_CloudUploadSelection";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitleRes(R.string.cloud_upload_title);
        setContentView(R.layout.cloud_content);
        ((TextView) findViewById(R.id.cloud_content_text)).setText(getContentLines(mMobileContentTransfer.getTransferableCategories(-1, false)));
        TextView uploadButton = (TextView) findViewById(R.id.cloud_content_button);
        uploadButton.setText(R.string.cloud_upload_button);
        uploadButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent selection = new Intent("com.minonia.mct.transferCommand");
        selection.putExtra("COMMAND_ID", 1);
        selection.putExtra("CATEGORY_SELECTION", "all.sync");
        sendBroadcast(selection);
        Intent start = new Intent("com.minonia.mct.transferCommand");
        start.putExtra("COMMAND_ID", 2);
        sendBroadcast(start);
        finish();
    }
}
