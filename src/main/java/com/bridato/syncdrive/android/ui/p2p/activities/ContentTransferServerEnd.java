/*
 * Shows the source-side transfer-complete screen and sets its title. When the show_end_buttons
 * resource is true, it swaps the default buttons for a layout with close and open buttons. Exit
 * and close clicks end the whole application, and other clicks do nothing.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.view.View;
import android.widget.Button;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractContentTransferEndActivity;

public class ContentTransferServerEnd extends AbstractContentTransferEndActivity implements View.OnClickListener {

    @Override
    protected final Object getLogContext() {
        return "MCT_ExitSource";
    }

    @Override
    protected final void initViews() {
        super.initViews();

        setActionBarTitleRes(R.string.transfer_complete_title);

        // When enabled, the default buttons are replaced by the close and open buttons
        boolean isJapan = getResources().getBoolean(R.bool.show_end_buttons);
        if (isJapan) {
            // Inside this branch isJapan is true, so these expressions always hide the default
            // buttons and show end_buttons_layout.
            defaultButtonsView.setVisibility(isJapan ? View.GONE : View.VISIBLE);
            View japanLayout = findViewById(R.id.end_buttons_layout);
            japanLayout.setVisibility(isJapan ? View.VISIBLE : View.GONE);

            // The buttons...
            Button closeButton = (Button) findViewById(R.id.close_button);
            closeButton.setOnClickListener(this);

            Button openOGPP = (Button) findViewById(R.id.open_ogpp_button);
            // The open button shares this listener, but onClick acts only on the exit and close
            // ids, so its click does nothing here.
            openOGPP.setOnClickListener(this);
        }
    }
    
    /**
     * No summary is shown on this screen.
     */
    @Override
    protected final void showSummary() {
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        setInstrumentationName("TransferCompleteView");
    }

    @Override
    public void onClick(View v) {
        // Either id exits the whole application, not just this screen.
        if (v.getId() == R.id.exit_button || v.getId() == R.id.close_button) {
            // Exit app.
            SyncDrive.exitApplication(getApplicationContext());
        }

    }

}
