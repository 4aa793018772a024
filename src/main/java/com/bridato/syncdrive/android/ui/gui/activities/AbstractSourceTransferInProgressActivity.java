/*
 * Drives the sending side's transfer-progress screen. It binds the layout's views and shows a
 * spinner, progress bar, status line and time text while updates arrive, then swaps to a completed
 * view once every category is done. Dropped connections and Wi-Fi Direct errors are routed to
 * warning screens. The base onCreate calls relaunchApp to set the layout and then initViews, which
 * calls onTransferReady, so progress delivery starts only after every view field is set. Leaving
 * the screen always goes through the subclass's finishTransfer, reached from the Next button, a
 * warning result, a cancel or the completion path. Connectivity callbacks are accepted only
 * between onStart and onStop.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState$Listener;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningResultActivity;
import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.bridato.syncdrive.android.ui.p2p.activities.AutomaticWifiDirect;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientContentTransferIntro;
import com.bridato.syncdrive.android.ui.p2p.activities.MctWiFiOptionsActivity;
import com.minonia.mct.ui.controls.AnimatedView;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.TransferableCategory;

import javax.inject.Inject;

public abstract class AbstractSourceTransferInProgressActivity extends AbstractTransferInProgressActivity implements View.OnClickListener, ConnectivityState$Listener {

    private static final String TAG = "AbstractSourceTransferInProgressActivity";

    /**
     * Request codes passed to startActivityForResult for each warning screen; onActivityResult
     * uses them to choose what happens once that warning closes.
     */
    private static final int EXIT_APPLICATION_REQUEST_CODE = 101;
    private static final int CONNECTIONLOST_REQUEST_CODE = 102;
    private static final int WIFI_ERROR_REQUEST_CODE = 21253;

    /**
     * Read from the int_visible resource in initViews. updateProgress applies it to the container
     * only while it is zero or less, which among the View constants means only VISIBLE (0); a
     * value such as INVISIBLE (4) leaves the container as it is.
     */
    int visibilityFlag;

    protected TextView statusText;
    protected ProgressBar progressBar;

    protected View containerView, transferringView, completedView, spinnerView;

    protected TextView speedText, titleText, subtitleText;
    protected Button nextButton;

    protected String speedUnit;

    /**
     * Set by showComplete; the Next button finishes the transfer only while this is true.
     */
    public boolean transferComplete;

    /**
     * True between onStart and onStop; isListening reports it to the connectivity state.
     */
    private boolean activityStarted;

    @Inject
    ConnectivityState mConnectivityState;

    /**
     * Called from the base onCreate after relaunchApp has set the layout, so every findViewById
     * here resolves against source_transfer_in_progress.
     */
    @Override
    protected final void initViews() {

        containerView = findViewById(R.id.container);

        visibilityFlag = this.getResources().getInteger(R.integer.int_visible);

        transferringView = findViewById(R.id.transferringview);
        completedView = findViewById(R.id.v2);

        // Stays hidden until showComplete swaps it in for the transferring view.
        completedView.setVisibility(View.INVISIBLE);

        speedText = (TextView) findViewById(R.id.speedtext);

        speedText.setText("");

        speedUnit = getString(R.string.speed_unit);

        spinnerView = findViewById(R.id.spinner);

        titleText = (TextView) findViewById(R.id.activitytitle);
        subtitleText = (TextView) findViewById(R.id.subtitle);

        statusText = (TextView) findViewById(R.id.sourcetext);
        progressBar = (ProgressBar) findViewById(R.id.wifiprogressbar);
        nextButton = (Button) findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this);
        // Starts progress delivery only now, after every field the progress path touches has been
        // assigned.
        onTransferReady();
        // An AnimatedView spinner can later be paused and resumed by stopAnimation and
        // startAnimation. Any other spinner is cast to ImageView and given the rotation animation,
        // which those two methods leave running.
        if (spinnerView instanceof AnimatedView) {
            ((AnimatedView) spinnerView).startAnimation(1000);
        } else {
            Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotation);
            ((ImageView) spinnerView).startAnimation(rotate);
        }
    }

    @Override
    protected final void relaunchApp() {
        setContentView(R.layout.source_transfer_in_progress);
    }

    @Override
    public void onBackPressed() {
        // if transfer is in progress nothing happens. If transfer is finished the user has to select Next so do
        // nothing in this case either
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLog.i(TAG, "onActivityResult(): requestCode=%d, resultCode=%d", requestCode, resultCode);
        // Every branch ends by clearing warningShown, whatever request code came back, so a later
        // Wi-Fi Direct error can show its warning again.
        switch (requestCode) {
            case EXIT_APPLICATION_REQUEST_CODE: {
                // Only an OK result from the cancel warning exits the application; any other
                // result leaves the screen as it is.
                if (resultCode == RESULT_OK) {
                    SyncDrive.exitApplication(getApplicationContext());
                }
                break;
            }
            case CONNECTIONLOST_REQUEST_CODE: {
                // After the connection-lost warning, an app label containing att_app_name goes to
                // MobileContentTransferIntro. Otherwise, if app_name equals supplied_app_name
                // ignoring case, the user goes to ClientContentTransferIntro, and in any other
                // case the transfer is finished with force set.
                String appName = (String) getApplicationInfo().loadLabel(getPackageManager());
                if (appName.contains(getString(R.string.att_app_name))) {
                    launchActivity(MobileContentTransferIntro.class);
                } else {
                    boolean suppliedApp = getString(R.string.app_name).equalsIgnoreCase(
                            getString(R.string.supplied_app_name));
                    if (suppliedApp) {

                        launchActivity(ClientContentTransferIntro.class);
                    } else {
                        finishTransfer(true);
                    }
                }
                break;
            }
            case WIFI_ERROR_REQUEST_CODE: {
                launchActivity(MctWiFiOptionsActivity.class);
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
        setWarningShown(false);
    }

    /**
     * Both helpers act only on an AnimatedView spinner; an ImageView spinner is not affected.
     */
    protected final void startAnimation() {
        if (spinnerView instanceof AnimatedView) {
            ((AnimatedView) spinnerView).resumeAnimation();
        }
    }

    protected final void stopAnimation() {
        if (spinnerView instanceof AnimatedView) {
            ((AnimatedView) spinnerView).pauseAnimation();
        }
    }

    @Override
    public final void showConnectionLost() {
        mLog.debug(TAG, "showConnectionLost : isWifiEnabled = " + mWifiManager.isWifiEnabled());
        // The warning appears only when the Wi-Fi manager exists and reports Wi-Fi off; with Wi-Fi
        // on, a disconnect changes nothing here.
        if (null != mWifiManager && !mWifiManager.isWifiEnabled()) {

            stopAnimation();

            // The warning activity is started from a Runnable posted to the UI thread, and its
            // result comes back under CONNECTIONLOST_REQUEST_CODE.
            runOnUiThread(new Runnable() {
                public void run() {

                    mLog.debug(TAG, "showConnectionLostDialog - SOURCE");


                    String title = getString(R.string.sourceconnectionlost);
                    String msg = getString(R.string.sourceconnectionmessage);


                    Intent alertIntent = new Intent(getApplicationContext(), WarningResultActivity.class);

                    alertIntent.putExtra("TITLE_FULL", title);
                    alertIntent.putExtra("BODY_FULL", msg);
                    startActivityForResult(alertIntent, CONNECTIONLOST_REQUEST_CODE);
                }
            });
        }
    }

    protected void showCancelledDialog() {

        stopAnimation();

        // When enable_exit_alert is false, the cancel skips the warning and finishes the transfer
        // with force set.
        if (getResources().getBoolean(R.bool.enable_exit_alert)) {
            mLog.debug(TAG, "showTransferCancelledDialog");

            String title = getString(R.string.epc_transfer);
            String msg = getString(R.string.epc_cancelled);

            Intent alertIntent = new Intent(getApplicationContext(), WarningResultActivity.class);

            alertIntent.putExtra("TITLE_FULL", title);
            alertIntent.putExtra("BODY_FULL", msg);

            startActivityForResult(alertIntent, EXIT_APPLICATION_REQUEST_CODE);
        } else {

            finishTransfer(true);
        }
    }

    protected abstract void finishTransfer(boolean force);

    protected abstract String getStatusText();

    /**
     * Marks the transfer done and fills the bar by setting both max and progress to 1. With
     * one_click_finish false and finalUpdate true the screen finishes at once; otherwise the user
     * must press Next. updateProgress passes false, so completion reached from there always waits
     * for Next.
     */
    public final void showComplete(final boolean finalUpdate) {
        transferComplete = true;

        stopAnimation();

        setActionBarTitleRes(R.string.transfer_complete);

        statusText.setText(getStatusText());
        progressBar.setMax(1);
        progressBar.setProgress(progressBar.getMax());
        transferringView.setVisibility(View.INVISIBLE);
        completedView.setVisibility(View.VISIBLE);
        speedText.setText("");

        nextButton.setText("Next");
        final boolean oneClickFinish = getResources().getBoolean(R.bool.one_click_finish);
        if (!oneClickFinish && finalUpdate) {
            finishTransfer(false);
        }

    }

    protected abstract String formatProgressText(String localizedCategoryName, int currentItemIndex, int numItemsTotal);

    @Override
    protected final void updateProgress(final AllTransferableCategories categories,
            final long etaInMilis,
            final TransferableCategory currentCategory,
            final long updatedTotSize,
            final long tottSize) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (containerView.getVisibility() != View.VISIBLE && visibilityFlag <= 0) {
                    containerView.setVisibility(visibilityFlag);
                }

                if (!categories.isComplete()) {
                    startAnimation();

                    // The status line is rewritten only once the current category has at least one
                    // transferred file; until then it keeps its previous text.
                    if (currentCategory != null && currentCategory.getTransferredFiles() > 0) {
                        statusText.setText(formatProgressText(currentCategory.getName(),
                                currentCategory.getTransferredFiles(),
                                currentCategory.getCount()));
                    }

                    if (tottSize > 0) {
                        int max, progress;
                        // ProgressBar takes int values, so a total above Integer.MAX_VALUE is
                        // scaled down by 1024. For example, 3,000,000,000 bytes gives a max of
                        // 2,929,687, and the transferred count is divided the same way.
                        if (tottSize > Integer.MAX_VALUE) {
                            // too big for a progress bar, convert to kb
                            max = (int) (tottSize / 1024);
                            progress = (int) (updatedTotSize / 1024);
                        } else {
                            max = (int) tottSize;
                            progress = (int) updatedTotSize;
                        }

                        if (max > 0) {
                            progressBar.setMax(max);
                        }
                        progressBar.setProgress(progress);
                    }

                    // A time is shown only when the estimate is positive; otherwise the previous
                    // text stays.
                    if (etaInMilis > 0) {
                        speedText.setText(MobileContentTransferUtils.formatDuration(etaInMilis) + " " + speedUnit);
                    }
                } else {
                    showComplete(false);
                }
            }

        });
    }

    @Override
    public void onClick(View view) {

        // Next acts only after completion; earlier taps are ignored.
        if (view.getId() == R.id.btnNext && transferComplete) {
            finishTransfer(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityStarted = true;
        // Registration is paired with removal in onStop, so callbacks arrive only while the
        // activity is started.
        mConnectivityState.addListener(this);
    }

    @Override
    protected void onStop() {
        activityStarted = false;
        mConnectivityState.removeListener(this);
        super.onStop();

    }

    @Override
    public final boolean isListening() {
        return activityStarted;
    }

    /**
     * A disconnect that is not a Wi-Fi Direct error goes through showConnectionLost, which warns
     * only when Wi-Fi is off.
     */
    @Override
    public final void onDisconnected() {
        // a wifi direct error is handled specially
        if (AutomaticWifiDirect.isWifiDirectError()) {
            showWifiWarning();
        } else {
            mLog.i(TAG, "onDisconnected(): WiFiDirectError==false....");
            showConnectionLost();
        }
    }

    /**
     * Keeps Wi-Fi Direct warnings from stacking. It is set when one is shown and cleared in
     * onActivityResult, and it is read and written only through the two synchronized helpers
     * below.
     */
    private boolean warningShown = false;

    /**
     * Synchronized, so the check and the set happen together and two concurrent errors start only
     * one warning. Its result comes back under WIFI_ERROR_REQUEST_CODE and opens
     * MctWiFiOptionsActivity.
     */
    protected final synchronized void showWifiWarning() {
        if (!isWarningShown()) {
            mLog.i(TAG, "showing wifi connection warning");
            setWarningShown(true);
            String title = getString(R.string.alert_title_wifidirect);
            String msg = getString(R.string.alert_desc_wifidirect);

            Intent alertIntent = new Intent(getApplicationContext(), WarningResultActivity.class);

            alertIntent.putExtra("TITLE_FULL", title);
            alertIntent.putExtra("BODY_FULL", msg);
            startActivityForResult(alertIntent, WIFI_ERROR_REQUEST_CODE);
        }
    }


    private synchronized boolean isWarningShown() {
        return warningShown;
    }

    private synchronized void setWarningShown(boolean warningShown) {
        this.warningShown = warningShown;

    }

    /**
     * Connection events are ignored; only disconnects change this screen.
     */
    @Override
    public final void onConnected(int connectionType) {

    }

}
