/*
 * Runs the receiving phone's inventory screen: it connects to the source phone over OTG or Wi-Fi,
 * retrieves the source's content list, lets the user pick categories and then hands the selection
 * on to the next transfer screen. onCreate subscribes one instance to OTG device events through
 * the static otgSubscribed/otgListener pair and starts a worker thread. That thread may first wait
 * for an OTG responder folder, then calls the blocking isContentRetrieved2. The transferRequested
 * flag, set by performTransfer, decides the next step: a storage-checked start of the transfer, or
 * a move to ClientContentTransferActivity. Progress text is kept in the static pendingMessage so
 * onResume can show it again, and failures open WarningResultActivity with request codes 105 or
 * 110, which onActivityResult resolves.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.model.util.SsidGetter;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractSelectContentActivity;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractSelectPartialContentActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningResultActivity;
import com.bridato.syncdrive.android.ui.p2p.DataCollectionPopulator;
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

/**
 * Selection screen that also listens for USB/MTP attach and detach events; many base-class hooks
 * are overridden as empty methods, so the base class gets no behaviour from them here.
 */
public class ClientInventorySelectionActivity extends AbstractSelectPartialContentActivity
        implements MtpClient.Listener {

    /**
     * Whitelist checked in loadTransferLimit; the transfer size limit is kept only when the
     * current SSID is on it.
     */
    @Inject
    RoutersList mRoutersList;

    /**
     * Gives the link speed that updateButtonsEnabled turns into the initial speed cap on the Wi-Fi
     * path.
     */
    @Inject
    WifiManager mWifiManager;

    /**
     * Storage root under the key "ClientInventorySelectionActivity"; used both for the content
     * folder and for the free-space checks.
     */
    @Inject
    DataStorage mDataStorage;

    /**
     * Builds the per-app content folder in onCreate.
     */
    @Inject
    FileFactory mFileFactory;

    /**
     * Display label of the app; it names the content sub-folder, fills the pairing messages and is
     * compared with default_app_label in onActivityResult.
     */
    String appLabel;

    /**
     * Written on the UI thread by performTransfer and read by the onCreate worker thread once
     * retrieval ends; true sends the flow through continueTransferAfterContentRetrieved.
     */
    boolean transferRequested = false;

    /**
     * Set by onDeviceRemoved; the worker thread checks it at each stage and finishes the activity
     * instead of going on.
     */
    boolean deviceRemoved = false;

    /**
     * Static, so it is shared by every instance: only an instance created while it is false
     * subscribes, and it is reset only by the subscribing instance in createRestoreDetails.
     */
    public static boolean otgSubscribed = false;

    /**
     * The instance that subscribed, kept so that only it passes itself to removeListener later.
     * It is null whenever otgSubscribed is false.
     */
    public static MtpClient.Listener otgListener = null;

    // Progress message shown again in onResume.
    static String pendingMessage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Base setup runs first because initLayout and the fields used below (scanStatusTextView,
        // mLog, isOtgSupported) are used right after it.
        super.onCreate(savedInstanceState);

        initLayout();

        setActionBarTitleRes(R.string.inventory_selection_title);

        // loadLabel returns a CharSequence, which is cast to String here.
        appLabel = (String) getApplicationInfo().loadLabel(getPackageManager());

        // Folder path is the storage root plus "/" plus the app label; mkdirs also creates missing
        // parents, and its boolean result is not checked.
        File mContentDir = mFileFactory.createFile(
                mDataStorage.getStoragePath("ClientInventorySelectionActivity") + "/" + appLabel);
        mContentDir.mkdirs();

        clearReminderFlags();

        // The battery level is checked only in OTG mode.
        if (isOtgModeActive()) {
            checkBatteryLevel();
        }

        if (isOtgSupported) {

            mLog.debug("ClientInventorySelectionActivity",
                    "ActivityTracer : ClientInventorySelectionActivity doOTGSubscribe : " + otgSubscribed);

            // Guard so that the OTG manager never receives a second listener while an earlier
            // instance is still subscribed.
            if (!otgSubscribed) {
                otgSubscribed = true;
                otgListener = this;
                // initialize is called with a null third argument each time it is used in this
                // class, and the manager it returns takes this instance as the listener.
                OTGManager.initialize(getApplicationContext(), mLog, null).addListener(otgListener);

                mLog.debug("ClientInventorySelectionActivity",
                        "ActivityTracer : ClientInventorySelectionActivity addListener subscribed: " + otgListener);

            }
        }
        // Each new instance starts in the not-yet-requested state, so the worker thread takes the
        // full-selection branch unless performTransfer runs first.
        transferRequested = false;

        if (isOtgModeActive()) {
            mLog.debug("ClientInventorySelectionActivity", "OTG MODE IS ACTIVE");
        } else {
            mLog.debug("ClientInventorySelectionActivity", "WIFI MODE IS ACTIVE");
        }

        // Pairing and inventory retrieval block, so they run on this thread; every view change is
        // posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                boolean connFailed = false;
                // isOtgPairingSkipped always returns false, so the pairing wait runs whenever OTG
                // mode is active.
                if (!isOtgPairingSkipped() && isOtgModeActive()) {
                    OTGManager manager = OTGManager.initialize(getApplicationContext(), mLog, null);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showOrUpdateProgressRes(R.string.otg_connecting);
                            // Stored so that onResume can show the same progress text again after
                            // the activity was paused.
                            pendingMessage = getString(R.string.otg_connecting);
                        }
                    });

                    // A non-null responder folder means the pair is already set up, and the whole
                    // waiting block is skipped.
                    if (manager.findActiveResponderFolder() == null) {

                        // A device removed while connecting ends the activity before any waiting
                        // starts.
                        if (deviceRemoved) {
                            finish();
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showOrUpdateProgress(getString(R.string.otg_waiting_for_pairing, appLabel));
                                pendingMessage = getString(R.string.otg_waiting_for_pairing, appLabel);
                            }
                        });

                        // waitForResponderFolder returns true on success; connFailed is its
                        // negation and decides between the failure dialog and clearing the
                        // progress.
                        connFailed = !manager.waitForResponderFolder();

                        if (connFailed) {
                            if (deviceRemoved) {
                                finish();
                                return;
                            }

                            mLog.debug("ClientInventorySelectionActivity", "OTG_PAIRING FAILED attempt: ");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showOrUpdateProgress(getString(R.string.otg_waiting_for_pairing, appLabel));
                                    pendingMessage = getString(R.string.otg_waiting_for_pairing, appLabel);
                                }
                            });
                            mLog.debug("ClientInventorySelectionActivity", "OTG_PAIRING FAILED launching dialog: ");

                            String mTitleFull = getString(R.string.otg_pairing_failed_title);
                            String mBodyFull = getString(R.string.otg_pairing_failed_body, appLabel);
                            // Status "301" records an OTG pairing failure; "303" marks an OTG
                            // connection loss and "302" a Wi-Fi loss later in this method.
                            mDataCollectionWrapper.getDataCollection().getOtg().put("status", "301");
                            Intent i =
                                    new Intent(getApplicationContext(), WarningResultActivity.class);
                            i.putExtra("TITLE_FULL", mTitleFull);
                            i.putExtra("BODY_FULL", mBodyFull);
                            // Request code 105 is resolved in onActivityResult; the return ends
                            // the thread, so no inventory retrieval takes place after a failed
                            // pairing.
                            startActivityForResult(i, 105);

                            return;
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                    pendingMessage = null;
                                }
                            });

                        }

                    }
                }

                // Checked again because the device may have been removed during the pairing wait.
                if (deviceRemoved) {
                    finish();
                } else {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showOrUpdateProgressRes(R.string.retrieving_inventory);
                            pendingMessage = getString(R.string.retrieving_inventory);
                        }
                    });

                    mLog.debug("ClientInventorySelectionActivity", "STARTING INVENTORY RETRIEVAL");

                    // Blocking call; its result picks between the selection handling and the
                    // connection-lost warning below.
                    boolean isContentRetrieved = isContentRetrieved2();

                    mLog.debug("ClientInventorySelectionActivity", "INVENTORY RETRIEVAL HAS FINISHED " + isContentRetrieved);

                    // Retrieval can take long, so removal is checked once more before acting on
                    // its result.
                    if (deviceRemoved) {
                        finish();
                    } else {

                        if (isContentRetrieved) {

                            // An existing adapter means the selection list is already on screen,
                            // so the user's current choices are kept in savedSelections instead
                            // of rebuilding the adapter.
                            if (contentAdapter != null) {
                                savedSelections =
                                        filterCategoriesForOs(contentAdapter.getSelectedItems(), sourceOs);
                            } else {
                                loadAdapterFinal();
                            }

                            // True only when the user pressed select (performTransfer) before
                            // retrieval finished.
                            if (true == transferRequested) {
                                mLog.debug("ClientInventorySelectionActivity",
                                        "INVENTORY RETRIEVAL HAS FINISHED, HANDLING TRANSFER");
                                // The adapter is updated before the storage check, which reads its
                                // selected items and size.
                                updateAdapterFinal();
                                // content_selection is 1 on this partial-selection path and 0 on
                                // the full-selection path below.
                                mDataCollectionWrapper.getDataCollection().getFunctionalDuration().put("content_selection", 1);
                                // Returns canTransfer's verdict; when true,
                                // continueTransferAfterContentRetrieved has already started its
                                // own thread that opens ClientInProgressActivity.
                                boolean allowTransfer = continueTransferAfterContentRetrieved();
                                // False means canTransfer rejected the selection. The user
                                // is then sent to ClientContentTransferActivity with only the
                                // checked categories.
                                if (!allowTransfer) {

                                    mLog.debug("ClientInventorySelectionActivity",
                                            "INVENTORY RETRIEVAL Transfer size limit - transition to the ClientContentTransferActivity");
                                    Intent i = new Intent(getApplicationContext(),
                                            ClientContentTransferActivity.class);
                                    // The source OS is added only when a QR code was scanned
                                    // earlier; qrCode is a static field of another activity.
                                    if (MctContentRetrievingAbstractActivity.qrCode != null) {
                                        i.putExtra("SOURCE_PARAMETER_QRCODE_OS_OBJ",
                                                MctContentRetrievingAbstractActivity.qrCode.getOs());
                                    }

                                    // Only checked items are passed on this path; unchecked ones
                                    // are logged.
                                    ArrayList<MctSelection> checkedArrayList = new ArrayList<MctSelection>();

                                    for (MctSelection ms : filterCategoriesForOs(
                                            contentAdapter.getSelectedItems(), sourceOs)) {
                                        if (ms.isChecked()) {
                                            checkedArrayList.add(ms);
                                            mLog.debug("ClientInventorySelectionActivity",
                                                    "pass item %s/%s to selection (type=%s)",
                                                    ms.getKey(), ms.getName(),
                                                    ms.getSelectionType().toString());
                                        } else {
                                            mLog.debug("ClientInventorySelectionActivity",
                                                    "not adding item %s/%s to selection (type=%s) UNCHECKED",
                                                    ms.getKey(), ms.getName(),
                                                    ms.getSelectionType().toString());
                                            mMobileContentTransfer.setTargetPath(ms.getKey());

                                        }
                                    }

                                    Bundle b = new Bundle();

                                    // The list travels as a Serializable under "ARRAYLIST" inside
                                    // a nested Bundle stored under "BUNDLE".
                                    b.putSerializable("ARRAYLIST", checkedArrayList);
                                    i.putExtra("BUNDLE", b);
                                    startActivity(i);

                                    // Finishing keeps this screen off the back stack once the next
                                    // screen starts.
                                    finish();
                                }
                            } else {
                                // Select was not pressed before retrieval finished, so the flow
                                // moves straight on with the whole filtered list.
                                mLog.debug("ClientInventorySelectionActivity",
                                        "INVENTORY RETRIEVAL HAS FINISHED, TRANSITION TO FULL SELECTION");
                                mDataCollectionWrapper.getDataCollection().getFunctionalDuration().put("content_selection", 0);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ClientInventorySelectionActivity.this
                                                .setProgressMessageRes(R.string.preparing_transfer);
                                    }
                                });

                                // Sets the speed cap and starts the bandwidth test before the
                                // remote data collection is read.
                                updateButtonsEnabled();
                                setRemoteDataCollection();
                                // transfer_method is copied only when the remote collection holds
                                // a non-empty value for it.
                                if (!TextUtils.isEmpty(getRemoteCollectionValue("transfer_method"))) {
                                    setAdditionalValue("transfer_method",
                                            getRemoteCollectionValue("transfer_method"));
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgressDialog();
                                        pendingMessage = null;
                                    }
                                });

                                Intent i = new Intent(getApplicationContext(),
                                        ClientContentTransferActivity.class);
                                if (MctContentRetrievingAbstractActivity.qrCode != null) {
                                    i.putExtra("SOURCE_PARAMETER_QRCODE_OS_OBJ",
                                            MctContentRetrievingAbstractActivity.qrCode.getOs());
                                }

                                // Unlike the partial path, every filtered item is added whether
                                // checked or not; each MctSelection carries its own checked flag.
                                ArrayList<MctSelection> ams = new ArrayList<MctSelection>();

                                for (MctSelection ms : filterCategoriesForOs(contentAdapter.getSelectedItems(),
                                        sourceOs)) {
                                    ams.add(ms);
                                    mLog.debug("ClientInventorySelectionActivity", "pass item %s/%s to selection (type=%s)",
                                            ms.getKey(), ms.getName(),
                                            ms.getSelectionType().toString());
                                }

                                Bundle b = new Bundle();

                                b.putSerializable("ARRAYLIST", ams);
                                i.putExtra("BUNDLE", b);
                                // Do not continue if cancelled.
                                if (!isTransferCancelled) {
                                    startActivity(i);
                                    finish();
                                }
                            }
                        } else {
                            // Retrieval failed; OTG mode and Wi-Fi mode differ only in the dialog
                            // texts, the status code and the SSID step.
                            if (isOtgModeActive()) {
                                mLog.error("ClientInventorySelectionActivity", "Content cannot be downloaded using OTG");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgressDialog();
                                        pendingMessage = null;
                                        showMessage(getString(R.string.connection_lost));

                                        mLog.debug("ClientInventorySelectionActivity", "showConnectionLostDialog - SOURCE");
                                        String mTitleFull = getString(R.string.otg_connection_lost_title);
                                        String mBodyFull = getString(R.string.otg_connection_lost_body);
                                        mDataCollectionWrapper.getDataCollection().getOtg().put("status", "303");
                                        Intent i = new Intent(getApplicationContext(),
                                                WarningResultActivity.class);
                                        i.putExtra("TITLE_FULL", mTitleFull);
                                        i.putExtra("BODY_FULL", mBodyFull);
                                        // Request code 110 is resolved in onActivityResult, where
                                        // RESULT_OK opens an intro screen.
                                        startActivityForResult(i, 110);
                                    }
                                });
                            } else {
                                // Runs only in the Wi-Fi branch, on the worker thread, before the
                                // dialog is posted.
                                saveWifiConnectionErrorSsid();
                                mLog.error("ClientInventorySelectionActivity", "Content cannot be downloaded");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgressDialog();
                                        pendingMessage = null;
                                        showMessage(getString(R.string.connection_lost));

                                        mLog.debug("ClientInventorySelectionActivity", "showConnectionLostDialog - SOURCE");
                                        String mTitleFull = getString(R.string.wifi_connection_lost_title);
                                        String mBodyFull = getString(R.string.wifi_connection_lost_body);
                                        // "302" is written into the same otg map that holds the
                                        // OTG statuses 301 and 303.
                                        mDataCollectionWrapper.getDataCollection().getOtg().put("status", "302");
                                        Intent i = new Intent(getApplicationContext(),
                                                WarningResultActivity.class);
                                        i.putExtra("TITLE_FULL", mTitleFull);
                                        i.putExtra("BODY_FULL", mBodyFull);
                                        startActivityForResult(i, 110);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }).start();

    }


    /**
     * Clears the stored progress text so onResume does not show it again once partial content has
     * loaded.
     */
    @Override
    protected final void onPartialLoaded() {
        pendingMessage = null;
    }

    @Override
    final protected int getTransferType() {
        // Fixed transfer-type value handed to the base class.
        return 10;
    }

    /**
     * Empty, so the showMessage calls in the failure paths display nothing; the
     * WarningResultActivity dialog is what the user sees.
     */
    @Override
    final protected void showMessage(final String message) {
    }


    @Override
    final protected String getWifiSsid() {
        // Always null here.
        return null;
    }

    /**
     * Shows the saved progress text again, because a dialog shown before a pause is not shown
     * again on its own.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setInstrumentationName("TargetPhoneTransferOptions");
        if (pendingMessage != null) {
            showOrUpdateProgress(pendingMessage);
        }
    }

    @Override
    public void onDestroy() {
        // Unsubscribes after base teardown; it has no effect when this instance was never the
        // subscriber or already unsubscribed.
        super.onDestroy();
        createRestoreDetails();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Removes the OTG listener only if this instance is the one that subscribed, then clears both
     * static fields. It is also called before ClientInProgressActivity is launched, so the later
     * call from onDestroy finds otgListener no longer equal to this and does nothing.
     */
    final void createRestoreDetails() {
        if (isOtgSupported) {
            mLog.debug("ClientInventorySelectionActivity",
                    "ActivityTracer : ClientInventorySelectionActivity doOTGUnSubscribe : " + otgSubscribed);

            if (otgSubscribed && otgListener == this) {
                otgSubscribed = false;
                OTGManager.initialize(getApplicationContext(), mLog, null)
                        .removeListener(otgListener);

                mLog.debug("ClientInventorySelectionActivity", "ActivityTracer : ClientInventorySelectionActivity removeListener un-subscribed: " + otgListener);

                otgListener = null;
            }
        }
    }

    @Override
    public final void enableButtons() {
    }

    @Override
    public final void disableButtons() {
    }

    /**
     * Logs the attach event only; pairing is handled by the worker thread, not here.
     */
    @Override
    public final void onDeviceAdded(final UsbDevice usbDevice, final MtpDevice mtpDevice) {
        mLog.debug(getLogContext().toString(),
                "ActivityTracer : ClientInventorySelectionActivity OTG deviceAdded "
                        + usbDevice.getDeviceName());
    }

    /**
     * Reacts to the OTG device being unplugged: it raises deviceRemoved so the worker thread
     * finishes, dismisses progress, stops any OTG transfer and relaunches the app's launcher
     * activity in a new task. In Wi-Fi mode only the flag, the dialog dismissal and the relaunch
     * apply.
     */
    @Override
    public final void onDeviceRemoved(final UsbDevice usbDevice, final MtpDevice mtpDevice) {
        mLog.debug(getLogContext().toString(), "ActivityTracer : ClientInventorySelectionActivity OTG deviceRemoved");

        deviceRemoved = true;

        dismissProgressDialog();

        if (isOtgModeActive()) {
            OTGManager.getInstance().stopTransfer();
        }

        mLog.debug(getLogContext().toString(),
                "ActivityTracer : ClientInventorySelectionActivity OTG deviceRemoved, re-starting app"
                        + getApplicationContext().getPackageName());

        Intent intentMCTAppA = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        intentMCTAppA.addCategory(Intent.CATEGORY_HOME);
        // setFlags replaces every flag on the launch intent with FLAG_ACTIVITY_NEW_TASK alone.
        intentMCTAppA.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intentMCTAppA);
    }

    @Override
    final protected int getTransferLimitMb() {
        // Limit in megabytes from resources; loadTransferLimit may still reduce the byte limit to
        // zero.
        return getResources().getInteger(R.integer.transfer_limit_mb);
    }

    @Override
    protected final boolean isNonTransferableEnabled() {
        // Resource switch read by the base class.
        return getResources().getBoolean(R.bool.non_transferable_enabled);
    }

    @Override
    protected final String formatSize(final long requiredSize) {
        // Wraps the shared size formatter in the required_size_format string.
        return getString(R.string.required_size_format, MobileContentTransferUtils.formatSize(requiredSize));
    }

    @Override
    protected final List<TransferableCategory> getTransferableCategories(final int direction) {
        // The false argument is passed unchanged to the transfer model for each direction.
        return mMobileContentTransfer.getTransferableCategories(direction, false);
    }

    @Override
    protected final Map<String, Item> getStandardItems() {
        return mMobileContentTransfer.getItems();
    }

    @Override
    protected final void pingWithSize(final int position) {
        // The position argument is stored as time_line_days; continueTransferAfterContentRetrieved
        // passes the spinner's selected time span.
        mDataCollectionWrapper.getDataCollection().getApplication().put("time_line_days", position);
    }

    @Override
    protected final void initViews() {
        super.initViews();
        // Labels and values come from two parallel arrays; the starting selection is a resource
        // index.
        timeSpanSpinner.setEntries(getBaseContext(), R.array.time_span_labels, R.array.time_span_values);
        timeSpanSpinner.setSelection(getResources().getInteger(R.integer.default_time_span_index));
    }

    /** The list fills in as the old phone's content comes; the scan status line says so until then. */
    private void initLayout() {
        scanStatusTextView.setText(R.string.retrieving_inventory);
        scanStatusTextView.setVisibility(View.VISIBLE);
    }

    @Override
    protected final void loadTransferLimit() {
        // The base class sets transferLimitBytes first; this override can only keep it or set it
        // to zero.
        super.loadTransferLimit();
        // A limit of zero or less is left as is, and no SSID is read.
        if (transferLimitBytes > 0) {
            final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // With no connection info the limit stays unchanged.
            if (wifiManager.getConnectionInfo() != null) {
                final String ssid =
                        SsidGetter.getInstance().readSsid(wifiManager, mLog);
                mLog.debug("ClientInventorySelectionActivity", "SSID is " + ssid);
                // Example: with a 500 MB limit on an SSID not in the whitelist, transferLimitBytes
                // becomes 0, which the log describes as no limit.
                if (!mRoutersList.isWhitelisted(ssid)) {
                    transferLimitBytes = 0;
                    mLog.debug("ClientInventorySelectionActivity", "SSID is not in the whitelist, transfer has no limit");
                } else {
                    mLog.debug("ClientInventorySelectionActivity", "SSID is in the whitelist applying limit");
                }
            }
        }
    }

    @Override
    protected final void refreshSelectionState() {
        // Called when the selection changes; size, ETA and free space all follow from the
        // adapter's current byte total.
        final long requiredSize = contentAdapter.getSizeInBytes();
        String requiredSizeFormatted = MobileContentTransferUtils.formatSize(requiredSize);
        mLog.debug("ClientInventorySelectionActivity", "Required Size=%s, %dB, ETA=%s", requiredSizeFormatted, requiredSize,
                formatEta(requiredSize));
        remainingTextView.setText(formatEta(requiredSize));
        etaTextView.setText(requiredSizeFormatted);

        // Free space is measured on the same storage root used in
        // continueTransferAfterContentRetrieved.
        final long availableSpace =
                mMobileContentTransferUtils.getAvailableSpace(
                        new File(mDataStorage.getStoragePath("ClientInventorySelectionActivity")));

        // May be negative. Example: 1 GB free and 1.5 GB selected gives minus 0.5 GB; the label
        // shows 0, while updateSpaceDisplay receives the negative value.
        long nRemainingSpace = availableSpace - requiredSize;

        final String remainingSpaceFormated =
                MobileContentTransferUtils.formatSize(nRemainingSpace > 0 ? nRemainingSpace : 0);
        sizeTextView.setText(remainingSpaceFormated);
        mLog.debug("ClientInventorySelectionActivity", "remainingSpace: %d", nRemainingSpace);

        updateSpaceDisplay(nRemainingSpace, requiredSize);

    }

    @Override
    public final String formatSizeTime(long requiredSize) {
        // Only the size is formatted; no time is part of the result.
        String sizeString = MobileContentTransferUtils.formatSize(requiredSize);
        mLog.debug("ClientInventorySelectionActivity", "Required Size: %s", sizeString);
        return sizeString;
    }

    @Override
    final protected void onAdapterReady() {
        // Only delegates to the base class.
        super.onAdapterReady();
    }

    /**
     * Runs when the user confirms the selection: it records the selection for data collection on a
     * separate thread, keeps it in savedSelections, sets transferRequested and disables the select
     * button. In Wi-Fi mode it also sends a key:checked string to remoteService on a worker
     * thread; in OTG mode nothing is sent from here.
     */
    @Override
    final protected void performTransfer() {

        // A one-element array so that the inner runnable can write the flag; the value is only
        // logged.
        final boolean[] isContentRetrieved = {false};
        long t = System.currentTimeMillis();

        final ArrayList<MctSelection> checkedArrayList =
                filterCategoriesForOs(contentAdapter.getSelectedItems(), sourceOs);

        // populateSelection runs at the same time as the selection is sent and does not wait for
        // it.
        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run() {
                new DataCollectionPopulator(mDataCollectionWrapper.getDataCollection(),
                        checkedArrayList,
                        mLog).populateSelection();
            }
        });
        t1.start();


        // Keeps the chosen list for the base class while the inventory is still being retrieved.
        savedSelections = checkedArrayList;

        // Tells the onCreate worker thread to take the storage-checked transfer path once
        // retrieval finishes.
        transferRequested = true;
        // Prevents a second submission; the button is enabled again only in the catch block below.
        selectButton.setEnabled(false);

        boolean isOtgModeActive = isOtgModeActive();

        if (isOtgModeActive) {
            OTGManager manager = OTGManager.initialize(getApplicationContext(), mLog, null);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showOrUpdateProgressRes(R.string.sending_selection);
                            pendingMessage = getString(R.string.sending_selection);
                        }
                    });
                    try {
                        // Built from allowed categories only, each as key, colon, 1 or 0 and a
                        // semicolon. Example: a checked sms.sync and an unchecked mms.sync give
                        // "sms.sync:1;mms.sync:0;".
                        String selections = "";
                        for (MctSelection ms : filterCategoriesForOs(contentAdapter.getSelectedItems(), sourceOs)) {
                            if (isCategoryAllowed(ms.getKey(), sourceOs)) {
                                selections += ms.getKey();
                                selections += ":";
                                selections += ms.isChecked() ? "1" : "0";
                                selections += ";";
                            }
                        }

                        try {
                            // With no remoteService nothing is sent and no error is raised, so the
                            // progress stays up and the button stays disabled.
                            if (remoteService != null) {

                                mLog.debug("ClientInventorySelectionActivity",
                                        "have remoteService:  localVer=%s",
                                        remoteService.getLocalVersion());

                                // The selection string is sent with fixed numeric arguments and a
                                // null third argument.
                                remoteService.getItemsFromUserInventory(
                                        selections, 40000, null, 100000, true);

                                // Stays false when remoteService is null. The value is only
                                // logged here.
                                isContentRetrieved[0] =
                                        isContentRetrieved2();

                            }
                            mLog.debug("ClientInventorySelectionActivity",
                                    "remoteService.getItemsFromUserInventory(), " +
                                            "retrieved: %b, t: %d",
                                    isContentRetrieved[0],
                                    (System.currentTimeMillis() - t));

                        } catch (Exception e) {
                            // Failures are logged, the "sending selection" progress is dismissed
                            // and the select button is enabled again so the user can retry.
                            mLog.debug("ClientInventorySelectionActivity", "ERROR: isContentRetrieved()", e, new Object[0]);
                            // Clears the sending progress and re-enables select so the user can
                            // try again.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                    pendingMessage = null;
                                    selectButton.setEnabled(true);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Errors from the outer block are only printed to the stack trace.
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Empty: retrieval is driven entirely by the worker thread in onCreate.
     */
    @Override
    protected final void resumeContentRetrieval() {
    }

    @Override
    protected final void refreshContent() {
    }

    @Override
    protected final void onDownloadComplete() {

    }

    @Override
    public final void onDisconnected() {

    }

    @Override
    public final void onConnected(int networkType) {
    }

    /**
     * Sets the initial speed cap and the sample size, then runs the bandwidth test. OTG uses a
     * fixed cap of 8738 and a 100 KiB (102400-byte) sample. Wi-Fi uses the link speed times ten
     * and a 2 MiB (2097152-byte) sample; for example, a 72 Mbps link gives a cap of 720, which the
     * log reports as bytes per millisecond.
     */
    public final void updateButtonsEnabled() {

        int[] downloadSizes;

        if (isOtgModeActive()) {
            wireStatistic.setSpeedCap(8738L);
            downloadSizes = new int[]{100 * 1024};
        } else {
            // On the Wi-Fi path any stored wifi_conn_error_ssid preference is removed.
            mPreferencesEndPoint.remove("wifi_conn_error_ssid");

            WifiInfo info = mWifiManager.getConnectionInfo();

            // With no connection info the cap keeps its previous value.
            if (info != null) {
                wireStatistic.setSpeedCap(info.getLinkSpeed() * 10);
                mLog.debug("ClientInventorySelectionActivity", "initial speed cap is set to %d bytes/mls",
                        wireStatistic.getSpeedCap());
            }

            downloadSizes = new int[]{2 * 1024 * 1024};
        }

        testBandwidth(downloadSizes);

    }

    private static boolean isOtgPairingSkipped() {
        // Constant false, so OTG pairing is never skipped.
        return false;
    }

    /**
     * Checks the storage space for the selection and, when allowed, starts the transfer.
     */
    private boolean continueTransferAfterContentRetrieved() {
        // One days value from the spinner is stored as time_line_days and applied to every
        // category below.
        int days = timeSpanSpinner.getSelectedTimeSpan();
        pingWithSize(days);
        final ArrayList<MctSelection> selections =
                filterCategoriesForOs(contentAdapter.getSelectedItems(), sourceOs);
        mLog.debug("ClientInventorySelectionActivity",
                "continueTransferAfterContentRetrieved: CHECK STORAGE SPACE");
        // Same byte total the adapter shows in refreshSelectionState.
        long requiredSize = contentAdapter.getSizeInBytes();
        mLog.debug("ClientInventorySelectionActivity",
                "continueTransferAfterContentRetrieved needed sizeInBytes: " + requiredSize);
        long deviceSpace = mMobileContentTransferUtils.getAvailableSpace(
                new File(mDataStorage.getStoragePath("ClientInventorySelectionActivity")));
        mLog.debug("ClientInventorySelectionActivity",
                "continueTransferAfterContentRetrieved available deviceSpace: " + deviceSpace);
        // Can be negative; canTransfer receives both the remainder and the required size and
        // decides.
        long remainingSpace = deviceSpace - requiredSize;
        mLog.debug("ClientInventorySelectionActivity",
                "continueTransferAfterContentRetrieved remaining remainingSpace: " + remainingSpace);
        mDataCollectionWrapper.getDataCollection().getFunctionalDuration().put("selected_payload", requiredSize);
        boolean allowed = canTransfer(remainingSpace, requiredSize);
        mLog.debug("ClientInventorySelectionActivity",
                "continueTransferAfterContentRetrieved allowTransfer allowed: " + allowed);
        // When not allowed, nothing below runs and the caller builds its own handoff to
        // ClientContentTransferActivity.
        if (true == allowed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showOrUpdateProgress(String.format(getString(R.string.preparing_transfer)));
                    pendingMessage = String.format(getString(R.string.preparing_transfer));
                }
            });
            updateButtonsEnabled();
            setRemoteDataCollection();
            if (!TextUtils.isEmpty(getRemoteCollectionValue("transfer_method"))) {
                setAdditionalValue("transfer_method", getRemoteCollectionValue("transfer_method"));
            }
            // The start date is stored in the functional-duration data before the categories are
            // marked for transfer.
            Date startDate = new Date();
            mLog.debug("ClientInventorySelectionActivity",
                    "prepareTransfer(), Applying changes to DB. local start_date=%s", startDate.toString());
            mDataCollectionWrapper.getDataCollection().getFunctionalDuration().setStartDate(startDate);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showOrUpdateProgress(String.format(getString(R.string.retrieving_inventory)));
                    pendingMessage = String.format(getString(R.string.retrieving_inventory));
                }
            });
            // Initial ETA from the measured speed, raised to at least 1000 ms when anything is
            // selected. Example: 300 ms for 2 MB becomes 1000; with 0 bytes the calculated value
            // is kept.
            ContentTransferBaseActivity.lastPing = wireStatistic.calculateMilliseconds(requiredSize);
            if (requiredSize > 0L && ContentTransferBaseActivity.lastPing < 1000L) {
                ContentTransferBaseActivity.lastPing = 1000L;
            }
            mLog.debug("ClientInventorySelectionActivity",
                    "getEtaTimeValue sizeInBytes=" + Long.toString(requiredSize) + " initial_ETA="
                            + Long.toString(ContentTransferBaseActivity.lastPing));
            // messages.sync is split into three categories only when isTransferableCategory rejects
            // it; otherwise it is selected directly like any other key. Every category gets the
            // same days value from the spinner.
            for (MctSelection selection : selections) {
                // Messages are transferred as separate SMS, MMS and attachment categories.
                if (!isTransferableCategory(selection.getKey()) && "messages.sync".equals(selection.getKey())) {
                    mMobileContentTransfer.setCategorySelected("sms.sync", selection.isChecked(), days);
                    mMobileContentTransfer.setCategorySelected("mms.sync", selection.isChecked(), days);
                    mMobileContentTransfer.setCategorySelected("mms.sync.attachments", selection.isChecked(), days);
                    continue;
                }
                mMobileContentTransfer.setCategorySelected(selection.getKey(), selection.isChecked(), days);
            }
            // Keep only checked, transferable selections.
            for (int index = selections.size() - 1; index >= 0; index--) {
                // The contacts.sync.nonTransferrable key is dropped even when checked, matching
                // case-insensitively.
                if (!selections.get(index).isChecked()
                        || selections.get(index).getKey().equalsIgnoreCase("contacts.sync.nonTransferrable")) {
                    selections.remove(index);
                }
            }
            // populateTransfer runs off the UI thread; only once it ends is progress dismissed,
            // the OTG listener removed and ClientInProgressActivity launched.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new DataCollectionPopulator(mDataCollectionWrapper.getDataCollection(), selections, mLog)
                            .populateTransfer();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            pendingMessage = null;
                            createRestoreDetails();
                            launchActivity(ClientInProgressActivity.class);
                        }
                    });
                }
            }).start();
        }
        return allowed;
    }


    /**
     * Resolves the two warning dialogs: 105 follows a failed OTG pairing and 110 a lost
     * connection. Only RESULT_OK navigates; any other result leaves the user on this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLog.debug("ClientInventorySelectionActivity", "onActivityResult(): requestCode=%d, resultCode=%d", requestCode, resultCode);
        switch (requestCode) {
            // Both branches open MobileContentTransferIntro, so the label check does not change
            // the outcome.
            case 105:
                if (resultCode == RESULT_OK) {
                    // Any label other than default_app_label goes to the landing screen.
                    if (!appLabel.equalsIgnoreCase(getString(R.string.default_app_label))) {
                        launchActivity(MobileContentTransferIntro.class);
                    } else {
                        launchActivity(MobileContentTransferIntro.class);
                    }
                }
                break;
            case 110:
                if (resultCode == RESULT_OK) {
                    if (!appLabel.equalsIgnoreCase(getString(R.string.default_app_label))) {
                        launchActivity(MobileContentTransferIntro.class);
                    } else {
                        // For the default label the intro_type resource chooses the screen: the
                        // client intro when it matches intro_type_client, otherwise the mobile
                        // intro.
                        if (getString(R.string.intro_type).
                                equalsIgnoreCase(getString(R.string.intro_type_client))) {
                            launchActivity(ClientContentTransferIntro.class);
                        } else {
                            launchActivity(MobileContentTransferIntro.class);
                        }
                    }

                }
                break;

            default: {
                // Other request codes are handled by the base class.
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }

        }
    }

}
