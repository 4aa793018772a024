package com.bridato.syncdrive.android.ui.cloudfallback.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.minonia.p2p.containers.TransferableCategory;

import java.util.List;

/**
 * Cloud restore start, opened by the launcher service once the cloud copy's inventory is read: it
 * lists the categories of the copy, and Restore selects them all and opens the restore progress.
 */
public class ContentRestoreActivity extends ContentTransferBaseActivity implements View.OnClickListener {

    private List<TransferableCategory> categories;

    @Override
    protected final Object getLogContext() {
        return "MCT_CloudRestoreSelection";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitleRes(R.string.cloud_restore_title);
        setContentView(R.layout.cloud_content);
        categories = mMobileContentTransfer.getTransferableCategories(-1, false);
        ((TextView) findViewById(R.id.cloud_content_text)).setText(getContentLines(categories));
        TextView restoreButton = (TextView) findViewById(R.id.cloud_content_button);
        restoreButton.setText(R.string.cloud_restore_button);
        restoreButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        for (TransferableCategory category : categories) {
            mMobileContentTransfer.setCategorySelected(category.getName(), true, -1);
        }
        launchActivity(RestoreInProgressActivity.class);
    }
}
