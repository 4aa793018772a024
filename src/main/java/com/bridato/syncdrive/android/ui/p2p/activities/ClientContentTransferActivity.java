/*
 * Lets the receiving phone choose content categories to transfer, showing the selected size,
 * estimated time and remaining storage. onCreate registers a Wi-Fi state receiver unless OTG mode
 * is active, and subscribes one instance as the shared OTG listener through static fields;
 * createRestoreDetails drops that subscription. The receiver and its retry thread work through
 * retryCount, wifiDisconnected and connectionLostShown here. proceedWithTransfer stamps a start
 * date, shows a progress dialog and starts population on a thread, which then opens the
 * in-progress screen on the UI thread.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.model.util.SsidGetter;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractSelectContentActivity;
import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.mct.sdk.otg.MtpClient;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.storage.DataStorage;
import com.minonia.storage.factory.FileFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class ClientContentTransferActivity extends AbstractSelectContentActivity
        implements MtpClient.Listener {

    /**
     * Also passed as the key to getStoragePath, and used by the receiver and retry thread for
     * logging.
     */
    static final String LOG_TAG = "ClientContentTransferActivity";

    private boolean deviceRemoved = false;

    /**
     * Number of 10-second checks made while Wi-Fi is down; the retry thread shows the dialog at
     * 12, and the receiver resets it to 0 on reconnect.
     */
    int retryCount;

    /**
     * Set by the receiver; the retry thread keeps looping only while it is true.
     */
    boolean wifiDisconnected;
    /**
     * True while a retry thread may be running or after the dialog was shown, so only one timer
     * runs per outage.
     */
    boolean connectionLostShown;

    /**
     * Non-null only while registered; onDestroy unregisters it and clears the field.
     */
    BroadcastReceiver wifiReceiver;

    /**
     * Static so that only one activity instance is registered with OTGManager at a time;
     * otgListener records which instance holds the subscription.
     */
    public static boolean otgSubscribed = false;
    public static MtpClient.Listener otgListener = null;

    @Inject
    FileFactory mFileFactory;
    @Inject
    DataStorage mDataStorage;
    @Inject
    RoutersList mRoutersList;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyDataCollectionWifiSettings();
        setActionBarTitleRes(R.string.client_transfer_title);

        // Wi-Fi loss tracking is skipped entirely in OTG mode, and the null check prevents a
        // second registration.
        if (!isOtgModeActive() && wifiReceiver == null) {
            this.wifiReceiver = new ClientContentTransferActivity$3(this);

            registerReceiver(this.wifiReceiver, new IntentFilter(
                    WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }
        String appName =
                (String) getApplicationInfo().loadLabel(getPackageManager());
        // Makes a directory named after the app label under the storage path, together with any
        // missing parents.
        mFileFactory.createFile(mDataStorage.getStoragePath(LOG_TAG) +
                "/" + appName).mkdirs();

        if (isOtgSupported) {
            mLog.debug(LOG_TAG, "ActivityTracer : ClientContentTransferActivity doOTGSubscribe : " + otgSubscribed);
            // The first instance subscribes; later instances do not add themselves while that
            // subscription is held.
            if (!otgSubscribed) {
                otgSubscribed = true;
                otgListener = this;
                OTGManager.initialize(getApplicationContext(), mLog, null).
                        addListener(otgListener);
                mLog.debug(LOG_TAG, "ActivityTracer : ClientContentTransferActivity addListener subscribed: " + otgListener);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setInstrumentationName("TargetPhoneTransferOptions");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.wifiReceiver != null) {
            unregisterReceiver(this.wifiReceiver);
            this.wifiReceiver = null;
        }
        // Releases the OTG subscription if this instance still holds it.
        createRestoreDetails();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Unsubscribes only when this instance is the recorded listener, so a subscription held by
     * another instance stays intact. It is also called before the in-progress screen opens; a
     * second call does nothing because otgListener is then null.
     */
    final void createRestoreDetails() {
        if (isOtgSupported) {
            mLog.debug(LOG_TAG, "ActivityTracer : ClientContentTransferActivity doOTGUnSubscribe : " + otgSubscribed);
            if (otgSubscribed && otgListener == this) {
                otgSubscribed = false;
                OTGManager.initialize(getApplicationContext(), mLog, null).
                        removeListener(otgListener);
                mLog.debug(LOG_TAG, "ActivityTracer : ClientContentTransferActivity removeListener un-subscribed: " + otgListener);
                otgListener = null;
            }
        }
    }

    @Override
    public final void onDeviceAdded(UsbDevice usbDevice, MtpDevice device) {
        mLog.debug(getLogContext().toString(),
                "ActivityTracer : ClientContentTransferActivity OTG deviceAdded " + usbDevice.getDeviceName());
    }

    @Override
    public final void onDeviceRemoved(UsbDevice usbDevice, MtpDevice device) {
        mLog.debug(getLogContext().toString(),
                "ActivityTracer : ClientContentTransferActivity OTG deviceRemoved");
        // Removing the USB device ends the session: any OTG transfer is stopped, every activity is
        // finished, the app exits, and the splash is requested as a new task before System.exit
        // ends the process.
        deviceRemoved = true;
        if (isOtgModeActive()) {
            OTGManager.getInstance().stopTransfer();
        }

        finishAllActivities();
        SyncDrive.exitApplication(this);
        Intent main = new Intent(getBaseContext(), ATTSplashStartupActivity.class);
        main.addCategory(Intent.CATEGORY_HOME);
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(main);
        System.exit(0);
    }

    /**
     * Button state is not toggled on this screen; both hooks are empty.
     */
    @Override
    public final void disableButtons() {
    }

    @Override
    public final void enableButtons() {
    }


    @Override
    protected final int getTransferSource() {
        return 10;
    }

    @Override
    protected final void bindViews() {
        super.bindViews();
        // The entries and values come from resource arrays, and the default selection index comes
        // from an integer resource.
        transferSpinner.setEntries(getBaseContext(), R.array.transfer_period_entries, R.array.transfer_period_values);
        transferSpinner.setSelection(getResources().getInteger(R.integer.default_transfer_period));
    }

    @Override
    protected final int getTransferLimitMb() {
        return getResources().getInteger(R.integer.transfer_limit_mb);
    }

    @Override
    protected final boolean relaunchApp() {
        return getResources().getBoolean(R.bool.relaunch_app);
    }

    @Override
    protected final boolean shouldAddStandardItems() {
        return false;
    }


    @Override
    protected final String formatTransferLimit(final long currentTransferLimit) {
        return getString(R.string.transfer_limit_format, MobileContentTransferUtils
                .formatSize(currentTransferLimit));
    }

    @Override
    protected final List<TransferableCategory> getTransferableCategories(final int transferPolicy) {
        return mMobileContentTransfer.getTransferableCategories(transferPolicy, false);
    }


    @Override
    public final void loadAdapter() {
        super.loadAdapter();

        adapter.setSizeShown(true);
        // Filters the selected items by source OS, then builds the selection data on a background
        // thread.
        final ArrayList<MctSelection> selectedList = filterCategoriesForOs(
                adapter.getSelectedItems(), sourceOs);
        new Thread(new ClientContentTransferActivity$1(this, selectedList)).start();
    }

    @Override
    protected final Map<String, Item> getItems() {
        return mMobileContentTransfer.getItems();
    }

    @Override
    protected final void pingWithSize(final int size) {
        // The size reported here is stored under the time_line_days key.
        mDataCollectionWrapper.getDataCollection().getApplication().put("time_line_days", size);
    }

    @Override
    protected final void applyTransferLimit() {
        super.applyTransferLimit();
        // A positive limit from super is kept only on a whitelisted SSID. Example: a limit of 500
        // on a network outside the list becomes 0, which the log treats as no limit.
        if (transferLimit > 0) {
            WifiManager wiffy =
                    (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // Without connection info the limit from super is left unchanged.
            if (wiffy.getConnectionInfo() != null) {
                String ssid = SsidGetter.getInstance().readSsid(wiffy, mLog);
                mLog.debug(LOG_TAG, "SSID is " + ssid);

                if (!mRoutersList.isWhitelisted(ssid)) {
                    transferLimit = 0;
                    mLog.debug(LOG_TAG, "SSID is not in the whitelist, transfer has no limit");
                } else {
                    mLog.debug(LOG_TAG, "SSID is in the whitelist applying limit");
                }
            }
        }
    }

    @Override
    protected final void notifySelectionChanged() {
        // freeSpace is available storage minus the selected size. Example: 2 GB free with 3 GB
        // selected gives a negative value, so the header, estimate, time and limit views are all
        // hidden.
        long selectedSize = adapter.getSizeInBytes();

        String selectedMB = MobileContentTransferUtils
                .formatSize(selectedSize);

        String estimatedTime = formatEtaTime(selectedSize);
        mLog.debug(LOG_TAG, "Required Size=%s, %dB, ETA=%s", selectedMB,
                selectedSize, estimatedTime);
        totalSizeView.setText(selectedMB);
        estimateView.setText(estimatedTime);
        long freeSpace =
                (mMobileContentTransferUtils.getAvailableSpace(new File(mDataStorage.getStoragePath(LOG_TAG)))
                        - selectedSize);
        mLog.debug(LOG_TAG, "remainingSpace: %d", new Object[] {Long.valueOf(freeSpace)});
        if (!this.showSpinner || freeSpace <= 0) {
            this.headerView.setVisibility(View.GONE);
        } else {
            String left;
            if (freeSpace > 0) {
                left = MobileContentTransferUtils.formatSize(freeSpace);
            } else {
                left = MobileContentTransferUtils.formatSize(0);
            }
            this.emptyView.setText(left);
            this.headerView.setVisibility(View.VISIBLE);
        }
        if (freeSpace <= 0) {
            this.estimateView.setVisibility(View.INVISIBLE);
            this.timeView.setVisibility(View.INVISIBLE);
            this.limitView.setVisibility(View.GONE);
        } else {
            // The colour follows the estimated duration: under 600000 ms (10 minutes) is short,
            // between 10 and 20 minutes is medium, over 20 minutes is long. Example: 900000 ms (15
            // minutes) uses eta_medium for both the time and estimate views.
            int color = 255;
            long timeInMilliseconds = wireStatistic.calculateMilliseconds(selectedSize);
            this.timeView.setTypeface(null, 0);
            this.limitView.setVisibility(View.VISIBLE);
            if (timeInMilliseconds < 600000) {
                color = getResources().getColor(R.color.eta_short);
            } else if (timeInMilliseconds > 600000 && timeInMilliseconds < 1200000) {
                color = getResources().getColor(R.color.eta_medium);
            } else if (timeInMilliseconds > 1200000) {
                color = getResources().getColor(R.color.eta_long);
            }
            this.timeView.setTextColor(color);
            this.timeView.setVisibility(View.VISIBLE);
            this.estimateView.setTextColor(color);
            this.estimateView.setVisibility(View.VISIBLE);
        }
        // Receives both free space and selected size, so the button can react to a selection that
        // does not fit.
        updateTransferButton(freeSpace, selectedSize);
    }

    @Override
    public final String formatSizeTime(long selectedSize) {
        // Only the formatted size is returned; no time is added.
        final String selectedMB = MobileContentTransferUtils
                .formatSize(selectedSize);
        mLog.debug(LOG_TAG, "Required Size: %s", selectedMB);

        return selectedMB;
    }

    @Override
    protected final void onSelectionChanged(final MctSelection item) {
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        mLog.verbose(LOG_TAG, "onActivityResult(): requestCode=%d, resultCode=%d", new Object[] {
                requestCode, resultCode
        });
        // 236 is the request code used by the retry thread's connection lost dialog; on OK the
        // intro screen opens for either app variant.
        switch (requestCode) {
            case 236:
                if (resultCode == Activity.RESULT_OK) {
                    if (getString(R.string.app_variant).equalsIgnoreCase(getString(R.string.app_variant_intro))) {
                        launchActivity(MobileContentTransferIntro.class);
                    } else {
                        launchActivity(MobileContentTransferIntro.class);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected final void proceedWithTransfer() {
        // The start date is recorded before population begins. The thread it starts fills the
        // transfer data, then on the UI thread dismisses this progress dialog, releases the OTG
        // subscription and opens the in-progress screen.
        Date startDate = new Date();
        mLog.debug(LOG_TAG,
                "prepareTransfer(), Applying changes to DB. local start_date=%s",
                startDate.toString());
        mDataCollectionWrapper
                .getDataCollection().getFunctionalDuration().setStartDate(startDate);
        showProgressDialogRes(R.string.preparing_transfer);
        final ArrayList<MctSelection> selectedList = filterCategoriesForOs(
                adapter.getSelectedItems(), sourceOs);
        new Thread(new ClientContentTransferActivity$2(this, selectedList)).start();
    }
}
