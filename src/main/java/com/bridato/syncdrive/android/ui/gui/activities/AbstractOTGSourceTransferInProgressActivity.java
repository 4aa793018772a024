/*
 * Moves the source phone's progress view through three states: waiting (initTransfer), running
 * (showTransferStarted, with the spinner rotating) and complete (showComplete). The public
 * transferComplete flag is shared between these states and gates the Next button. Progress and
 * connection-loss handling is posted with runOnUiThread, so those methods can be called from any
 * thread. Subclasses supply the status text, the cancelled dialog and finishTransfer, which both
 * Next and the connection-lost warning's result lead to. initViews has to run before the state
 * methods, since they use the views it finds.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningResultActivity;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.TransferableCategory;

/**
 * Progress screen of the source phone in an OTG transfer. The target drives the transfer over the
 * cable, so the screen waits until the target starts it, shows it running, and shows it complete
 * when the target ends it; Next then leaves the screen.
 */
public abstract class AbstractOTGSourceTransferInProgressActivity extends AbstractTransferInProgressActivity implements View.OnClickListener {

    private static final String TAG = "AbstractOTGSourceTransferInProgressActivity";

    /**
     * Marks the connection-lost warning's result in onActivityResult; any other request code goes
     * to the superclass.
     */
    private static final int CONNECTIONLOST_REQUEST_CODE = 102;

    protected TextView statusText;
    protected ProgressBar progressBar;
    protected View transferringView, completedView, spinnerView;
    protected Button nextButton;

    /**
     * Set by showComplete and cleared by initTransfer; while it is false, Next does nothing and
     * startAnimation may restart the spinner.
     */
    public boolean transferComplete;

    protected abstract void finishTransfer(boolean transferCancelled);

    protected abstract String getStatusText();

    protected abstract void showCancelledDialog();

    @Override
    protected final void initViews() {
        transferringView = findViewById(R.id.transferringview);
        completedView = findViewById(R.id.v2);
        // INVISIBLE rather than GONE, so the completed view keeps its space in the layout until
        // showComplete shows it.
        completedView.setVisibility(View.INVISIBLE);
        spinnerView = findViewById(R.id.spinner);
        statusText = (TextView) findViewById(R.id.sourcetext);
        progressBar = (ProgressBar) findViewById(R.id.wifiprogressbar);
        nextButton = (Button) findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this);
        onTransferReady();
    }

    /** The screen waits for the target to start the transfer. */
    protected final void initTransfer() {
        transferComplete = false;
        transferringView.setVisibility(View.INVISIBLE);
        statusText.setText(R.string.otg_source_waiting);
    }

    protected final void showTransferStarted() {
        transferringView.setVisibility(View.VISIBLE);
        statusText.setText(getStatusText());
        // The rotation is attached here, and startAnimation restarts it later through
        // getAnimation, which returns null until this has run.
        spinnerView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotation));
    }

    protected final void startAnimation() {
        Animation animation = spinnerView.getAnimation();
        // Does nothing before showTransferStarted, or after showComplete has cleared the animation
        // and set the flag.
        if (animation != null && !transferComplete) {
            animation.start();
        }
    }

    /** Shows the transfer complete; a final update goes on to the end screen by itself. */
    public final void showComplete(final boolean finalUpdate) {
        transferComplete = true;
        spinnerView.clearAnimation();
        setActionBarTitleRes(R.string.transfer_complete);
        // A max of 1 with progress 1 fills the bar, whatever kilobyte scale updateProgress had set
        // before.
        progressBar.setMax(1);
        progressBar.setProgress(1);
        transferringView.setVisibility(View.INVISIBLE);
        completedView.setVisibility(View.VISIBLE);
        // With one_click_finish set, even a final update waits for Next; otherwise
        // finishTransfer(false) runs at once.
        if (finalUpdate && !getResources().getBoolean(R.bool.one_click_finish)) {
            finishTransfer(false);
        }
    }

    /** Once the cable is gone, Wi-Fi is the phone's connection again: tells the user when it is off. */
    protected final void showWifiWarning() {
        if (!mWifiManager.isWifiEnabled()) {
            Intent warningIntent = new Intent(getApplicationContext(), WarningActivity.class);
            warningIntent.putExtra("TITLE_FULL", getString(R.string.otg_wifi_warning_title));
            warningIntent.putExtra("BODY_FULL", getString(R.string.otg_wifi_warning_message));
            startActivity(warningIntent);
        }
    }

    @Override
    protected final void showConnectionLost() {
        mLog.debug(TAG, "showConnectionLost");
        // Posted to the UI thread so the warning can be started whatever thread reports the lost
        // cable.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent alertIntent = new Intent(getApplicationContext(), WarningResultActivity.class);
                alertIntent.putExtra("TITLE_FULL", getString(R.string.sourceconnectionlost));
                alertIntent.putExtra("BODY_FULL", getString(R.string.otg_source_cable_removed));
                startActivityForResult(alertIntent, CONNECTIONLOST_REQUEST_CODE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CONNECTIONLOST_REQUEST_CODE) {
            // Any result of the warning, OK or back, ends the transfer as cancelled.
            finishTransfer(true);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected final void updateProgress(final AllTransferableCategories categories, final long etaInMilis,
            final TransferableCategory currentCategory, final long updatedTotSize, final long tottSize) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A complete category list takes precedence over the sizes; showComplete(false)
                // leaves finishing to Next.
                if (categories.isComplete()) {
                    showComplete(false);
                } else if (tottSize > 0) {
                    progressBar.setMax((int) (tottSize / 1024));
                    progressBar.setProgress((int) (updatedTotSize / 1024));
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Next is ignored until the transfer is complete.
        if (view.getId() == R.id.btnNext && transferComplete) {
            finishTransfer(false);
        }
    }

    @Override
    public void onBackPressed() {
        // the target ends the transfer; Next leaves the screen once it is complete
    }
}
