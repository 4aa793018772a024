/*
 * Runs a content transfer for a launcher service. The constructor builds the storage managers,
 * initializes the shared Mct instance and connects to the transfer service on a background thread.
 * It also registers a receiver that turns numeric COMMAND_ID broadcasts into selection, start,
 * partial, stop, cancel, reset and target-mode actions. Pairing (pairP2p or pairOtg) prepares the
 * service, parses the category selection into allCategoriesSelected, selectedTimespan and
 * categoryTimespans, and calls setTransferMode to fetch and broadcast the inventory. startTransfer
 * pushes the selection to the library, fills transferItems and starts the service through
 * startTransferThread; the progress receiver then removes each category as it completes and
 * finishes once the map is empty. Most of this work runs on short-lived threads that read and
 * write these fields directly, and serviceInterface stays null until the connection callback
 * fires.
 */
package com.minonia.mct.android.ui.launcher;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.launcher.R;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.RestoreDetailsImpl;
import com.bridato.syncdrive.android.model.util.SsidGetter;
import com.minonia.mct.android.ui.launcher.dc.DataCollectionEvents;
import com.minonia.mct.android.ui.launcher.dc.DataCollectionUtils;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.mct.sdk.otg.MtpClient;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.sdk.transfer.PeerToPeerRemoteStorageManager;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.RestoreDetails;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.p2p.utilities.WireStatistic;
import com.minonia.p2p.utilities.QRCode;
import com.minonia.storage.factory.impl.FileOutputStreamFactoryImpl;
import com.minonia.storage.io.StreamOutputCollection;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.json.JSONObject;

/***
 * Class that retains the MCT integration from the Launcher App
 */
public class HeadlessMCTHelperRoot implements MtpClient.Listener
{
    protected static final String logTag = HeadlessMCTHelperRoot.class.getSimpleName();

    /**
     * Static, so it is shared by every helper. Each service connection replaces it and seeds it
     * with one baseline sample, testBandwidth adds measured samples, and calculateTransferTime
     * reads it for ETA estimates.
     */
    protected static WireStatistic bandwidthCalculator = new WireStatistic();

    /**
     * The credentials go to the authenticator in the constructor, and the cloud storage manager is
     * built on that authenticator.
     */
    protected String username;
    protected String password;

    @Inject
    RoutersList mRoutersList;

    protected Log log;

    protected TMOAuthenticator authenticator;
    protected TMODvConfiguration dvConfiguration;

    /**
     * The cloud manager is built from the configuration and authenticator and is registered with
     * the library under the key "cloud".
     */
    protected RemoteStorageManager remoteStorageManager;
    protected MobileContentTransfer mobileContentTransfer;
    /**
     * Null until the connection callback in the constructor assigns it, and set back to null by
     * releaseResources; each remote call is made through this reference.
     */
    protected TransferServiceRemoteInterface serviceInterface = null;
    ServiceConnection serviceConnection = null;
    /**
     * Set to true just before the connect thread starts and back to false in the connection
     * callback. pairP2p and pairOtg poll this flag, so they do not prepare a transfer before the
     * service interface exists.
     */
    protected volatile boolean connecting = false;

    protected DefaultMessagingAppUtils messagingAppUtils;

    /**
     * application supplies resources and the context on which the command receiver is registered;
     * context is used for most broadcasts, receivers and system services.
     */
    protected Application application = null;
    protected Context context = null;

    /**
     * Written by gatherContent from the service's server port and broadcast to listeners as update
     * 26.
     */
    private int servicePort = 0;
    /**
     * Kept even when the service is absent or the key is empty, so gatherContent can apply it
     * again after it reconfigures the service.
     */
    private String encryptionKey = null;
    /**
     * Read only as the second ping target in waitForContentRetrieved.
     */
    private String hostAddress = null;
    /**
     * Parallel to timespanDays: the label at index i maps to the day count at index i. For
     * example, "last-6mo" maps to 180, and "all" maps to -1, the same value getCategoryTimespan
     * returns by default.
     */
    protected final String timespanLabels[] =
    {
        "all",
        "last-3mo",
        "last-6mo",
        "last-1yr"
    };
    protected final Integer timespanDays[] =
    {
        -1,
        90,
        180,
        365
    };

    /**
     * Filled once by the constructor from the two arrays; a lookup for any label other than the
     * four known ones returns null.
     */
    protected HashMap<String, Integer> timespanDaysByLabel = new HashMap<>();

    /**
     * Set to true by pairP2p and pairOtg when the mode is "target". It decides which inventory
     * path setTransferMode takes and whether startTransferThread touches the repository.
     */
    protected boolean isTargetMode = false;

    /**
     * Written by the $12 receiver and forced to true in populateCategories; the transfer-complete
     * receiver restores the default SMS app only while it is true, then clears it.
     */
    protected boolean defaultSmsAppResult = false;

    /**
     * The monitor the $12 receiver notifies after it stores its result, so a waiter must hold this
     * lock.
     */
    protected Object resultLock = new Object();

    /**
     * Static; set to this helper when pairOtg subscribes to OTG events and cleared by
     * releaseResources when it unsubscribes.
     */
    public static MtpClient.Listener otgListener = null;

    protected BroadcastReceiver transferCompleteReceiver = null;
    protected BroadcastReceiver commandReceiver = null;

    /**
     * "show" makes startTransfer only ask the UI for a selection screen; "hide" is the only mode
     * for which setCategoryMode parses a selection.
     */
    protected String categoryMode = "";
    /**
     * The raw selection, a semicolon list of "name:label" entries such as
     * "contacts.sync:last-3mo;photos:all".
     */
    protected String categorySelection = "";
    protected boolean allCategoriesSelected = false;
    /**
     * Day limit used for every category while allCategoriesSelected is true; it is also passed to
     * the library's getTransferableCategories.
     */
    protected int selectedTimespan = -1;
    /**
     * Day limit for each category name, filled by setCategoryMode; it is read only while
     * allCategoriesSelected is false.
     */
    protected HashMap<String, Integer> categoryTimespans = new HashMap<>();
    /**
     * Set only on setTransferMode's direct, non-p2p-target path; startTransfer counts items per
     * category from it.
     */
    protected ItemCollection itemCollection = null;
    protected String repositoryType = "";
    /**
     * Set by setTransferMode. It is the key startTransferThread uses to pick a remote storage
     * manager, and "p2p" enables the download path and sendUserFinished.
     */
    protected String transferMode = "";
    protected boolean serverStarted = false;
    /**
     * Set to true by onDeviceRemoved; pairOtg checks it while waiting for the responder folder so
     * it can abort.
     */
    protected boolean otgDeviceRemoved = false;
    /**
     * Keeps pairOtg from adding the OTG listener more than once; releaseResources clears it when
     * it removes the listener.
     */
    protected boolean otgSubscribed = false;

    private BroadcastReceiver progressReceiver = null;
    private BroadcastReceiver secondaryReceiver = null;
    private BroadcastReceiver dcUploadReceiver = null;

    /**
     * The categories still expected to arrive, each with its count and size. The progress receiver
     * removes a category when it completes, and an empty map means the whole transfer is done.
     */
    protected Map<String, TransferItems>  transferItems = new HashMap<>();

    /**
     * Holds cumulative totals for every category added by startTransfer and populateCategories;
     * progress broadcasts (update 11) carry it.
     */
    RestoreDetailsImpl restoreDetails = new RestoreDetailsImpl();

    /**
     * Counts item errors across consecutive progress broadcasts and resets to 0 on any broadcast
     * without errors. Reaching maxErrors ends the transfer: for example, errors of 4 then 6 give
     * 10 and abort, while 4, 0, 6 leave only 6.
     */
    int errorCount;
    private final int maxErrors = 10;
    /**
     * An empty value means getDownloadDirectory computes the default folder the next time it is
     * called.
     */
    private String downloadPath = "";

    LauncherIntentService launcherService = null;

    /**
     * Set by startPartialTransfer when not on cable; setTransferMode or the OTG inventory thread
     * clears it and starts the transfer once inventory arrives. The otgInventoryDone latch below
     * gives the same signal to the cable path.
     */
    boolean pendingPartialTransfer = false;
    // the cable's inventory thread has reset the selection (or the scan failed)
    final CountDownLatch otgInventoryDone = new CountDownLatch(1);

    /**
     * Start and end of the last gatherContent scan, used only for the duration log.
     */
    long scanStartTime = 0;
    long scanEndTime = 0;

    /**
     * Compare-and-set guard that allows only one gatherContent scan at a time.
     */
    AtomicBoolean isGathering = new AtomicBoolean(false);

    /**
     * Builds logging, authentication and storage managers and initializes the Mct singleton with a
     * "cloud" and a "p2p" manager. When a launcher service reference is given, it starts the
     * service connection on its own thread. It registers the command receiver on the application
     * context, so releaseResources must be called to unregister it and unbind the service.
     */
    public HeadlessMCTHelperRoot(LauncherIntentService launcherIntentServiceRef, Context context, Application application, String username, String password)
    {
        launcherService = launcherIntentServiceRef;
        this.context = context;
        this.application = application;
        this.username = username;
        this.password = password;

        log = new LogImpl();
        log.setEnabled(true);
        authenticator = new TMOAuthenticator(log);

        authenticator.setCredentials(this.username, this.password);
        dvConfiguration = new TMODvConfiguration(this.context);
        remoteStorageManager = new DvRemoteStorageManager(log, dvConfiguration, authenticator);

        PeerToPeerRemoteStorageManager peerToPeerRemoteStorageManager = new PeerToPeerRemoteStorageManager(log);

        // These keys are the same strings transferMode takes, so startTransferThread can find a
        // manager by the mode name.
        Map<String, RemoteStorageManager> remoteStorageManagerMap = new HashMap<>();
        remoteStorageManagerMap.put("cloud", remoteStorageManager);
        remoteStorageManagerMap.put("p2p", peerToPeerRemoteStorageManager);

        mobileContentTransfer = Mct.getInstance();
        String localRepositoryPath = this.application.getResources().getString(R.string.g);

        this.application.getResources().getBoolean(R.bool.h);
        // The five message and call-log categories are passed to initialize only when this
        // resource flag is true; otherwise the library receives an empty list.
        List<String> transferrableCategories = new ArrayList<String>(5);
        if (this.application.getResources().getBoolean(R.bool.i))
        {
            transferrableCategories.add("calllogs.sync");
            transferrableCategories.add("sms.sync");
            transferrableCategories.add("mms.sync");
            transferrableCategories.add("mms.sync.attachments");
            transferrableCategories.add("messages.sync");
        }

        mobileContentTransfer.initialize(this.context, log, remoteStorageManagerMap, new FileOutputStreamFactoryImpl(new StreamOutputCollection()),
                localRepositoryPath, mRoutersList, this.application.getResources().getBoolean(R.bool.c), this.application.getResources().getBoolean(R.bool.d),
                transferrableCategories.size() <= 0 ? new ArrayList<String>() : transferrableCategories
        );

        messagingAppUtils = new DefaultMessagingAppUtils(this.context, log, this.context.getPackageManager());

        // Connects only once. The connection is skipped without a launcher service reference, when
        // a connection already exists, or while an attempt is in progress.
        if (launcherIntentServiceRef != null && serviceConnection == null && !connecting) {
            // Set before the thread starts, so a pairing call made right after construction
            // already sees it and waits.
            connecting = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mobileContentTransfer.connectService(context, new MobileContentTransfer.ServiceConnectionListener() {
                        @Override
                        public void onServiceConnected(ServiceConnection connection, TransferServiceRemoteInterface aInterface) {

                            // The launcher service receives the library, connection and interface
                            // so it can use them on its own.
                            serviceConnection = connection;
                            serviceInterface = aInterface;
                            launcherService.setMobileContentTransfer(mobileContentTransfer);
                            launcherService.setServiceConnection(serviceConnection);
                            launcherService.setTransferServiceRemoteInterface(serviceInterface);

                            // Clearing the flag releases the wait loops in pairP2p and pairOtg;
                            // the local broadcast tells listeners the interface can now be used.
                            connecting = false;
                            Intent intent = new Intent("com.minonia.mct.android.ui.transfer_service_ready");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                            try {
                                serviceInterface.setLocalVersion("14.3.0.0");
                                log.debug(logTag, "Compatibility version is set to %s", "14.3.0.0");

                                String sourceInfo = null;
                                // A failure to read the source info is only printed, and setup
                                // continues.
                                try {
                                    sourceInfo = serviceInterface.getMySourceInfoJSONString();
                                    log.debug(logTag, "(MYSOURCEINFO)  SourceInfo: %s", sourceInfo);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }

                                // A fresh calculator for each connection, so the baseline below is
                                // its first sample.
                                bandwidthCalculator = new WireStatistic();
                                if (serviceInterface != null) {

                                    // The baseline sample pairs 1000 ms with the service's
                                    // reported bytes, raised to at least 1193046. For example, a
                                    // reported 500000 becomes 1193046, while 2000000 is kept as
                                    // is.
                                    long initialT = 1000;                                   // milliseconds
                                    long initialS = 1193046;                                // ~1.2M bytes/s
                                    long t = initialT;
                                    long s = serviceInterface.getStatisticsBaseline();
                                    log.debug(logTag, "onServiceConnected(): real WireStat(time=%d, size=%d)", t, s);
                                    if (s < initialS) {
                                        // The assignment s = initialS is inside the log call's
                                        // argument list, so the raise happens as part of this
                                        // logging line.
                                        log.debug(logTag, "....too slow; use WireStat(time=%d, size=%d)", t, s = initialS);
                                    }
                                    bandwidthCalculator.add(t, s);
                                }
                            } catch (Exception e) {
                                log.debug(logTag, "ERROR onServiceConnected()", e);
                            }
                        }
                    });
                }
            }
            ).start();
        }

        // Dispatches on COMMAND_ID; 0 or a missing extra does nothing, and unknown ids are
        // ignored. Work that blocks or makes long remote calls (inventory, stop, cancel, target
        // pairing) runs on new threads so onReceive returns quickly.
        commandReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                int command = intent.getIntExtra("COMMAND_ID", 0);

                if (command > 0) {
                    if (command == 1) {
                        final String contentSelection = intent.getStringExtra("CATEGORY_SELECTION");
                        if (contentSelection != null) {
                            // the selection is set here, before command 2 that follows it can start the transfer
                            setCategoryMode("hide", contentSelection);
                            // The inventory is summarised and broadcast on its own thread, because
                            // it asks the library for items and categories.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    sendInventoryContentsBroadcast();
                                }
                            }).start();

                        } else {
                            // A missing CATEGORY_SELECTION is reported as update 24 and leaves the
                            // selection unchanged.
                            MctUpdateBroadcast.send(HeadlessMCTHelperRoot.this.context, 24, "Invalid Content Selection parameter");
                        }
                    } else if (command == 2) {
                        // Command 2 starts only when the service reports no running transfer;
                        // command 4 below starts without this check.
                        if (!isTransferRunning()) {
                            startTransfer();
                        } else {
                            log.warn(logTag, "Transfer is running, not started again");
                        }
                    }
                    else if (command == 10) {
                        if (!isTransferRunning()) {
                            // Command 10 needs a non-empty PARTIAL_TRANSFER_EXTRA; otherwise
                            // nothing happens and nothing is reported.
                            String partial = intent.getStringExtra("PARTIAL_TRANSFER_EXTRA");
                            if (partial != null && partial.length() > 0) {
                                startPartialTransfer(partial);
                            }
                        } else {
                            log.warn(logTag, "Transfer is running, not started again");
                        }
                    }
                    else if (command == 3) {
                        // Command 3 pauses the transfer; stopTransfer then polls until the service
                        // stops, which is why it runs on a thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                stopTransfer();
                            }
                        }).start();
                    }
                    else if (command == 4) {
                        startTransfer();
                    }
                    else if (command == 5) {
                        // Command 5 pauses a running transfer and cancels one that is not running;
                        // both calls poll until the service stops.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (isTransferRunning()) {
                                    stopTransfer();
                                } else {
                                    cancelTransfer();
                                }
                            }
                        }).start();
                    }
                    else if (command == 8) {
                        // Command 8 resets the library's cached inventory.
                        resetMediaCache();
                    }
                    else if (command == 6) {
                        // Command 6 needs a TARGET_MODE QR string and then pairs as target with
                        // mode "hide"; a missing string is reported as update 27.
                        final String targetModeQrCode = intent.getStringExtra("TARGET_MODE");
                        if (targetModeQrCode != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    log.i(logTag,"LauncherIntentService.MCT_COMMAND_START_TARGET_MODE_ID  qrCode= "+ targetModeQrCode);
                                    startTargetMode(targetModeQrCode);
                                }
                            }).start();
                        } else {
                            MctUpdateBroadcast.send(HeadlessMCTHelperRoot.this.context, 27, "Invalid QR Code parameter");
                        }
                    }
                    else if (command == 7) {
                        // Command 7 forwards a data-collection event with id 1 as a global
                        // broadcast.
                        Intent dcIntent = new Intent("com.minonia.mct.android.ui.launcher_dc_event");
                        dcIntent.putExtra("LAUNCHER_DC_EVENT_ID", 1);
                        HeadlessMCTHelperRoot.this.context.sendBroadcast(dcIntent);
                    }
                }
            }
        };

        // Registered on the application context, so releaseResources unregisters it from that same
        // context.
        this.application.getApplicationContext().registerReceiver(commandReceiver, new IntentFilter("com.minonia.mct.transferCommand"));

        log.debug(logTag, "Registered local broadcast receiver for com.minonia.mct.transferCommand");

        // Joins the parallel label and day arrays into the lookup map used by setCategoryMode.
        for (int i = 0; i < timespanLabels.length; i++) {
            timespanDaysByLabel.put(timespanLabels[i], timespanDays[i]);
        }
    }

    /***
     * Configures the service for the transfer and sets the encryption key.
     */
    protected final void prepareTransfer(String mode, String ipAddress, int port, String key, String pairingInfo) {

        // Without a service interface only the key is stored. The remote version is set only for
        // non-empty pairing info. Any exception, including one from setEncryptionKey, is sent as
        // data-collection event 3 with LauncherIntentService.commandId as the error code and is
        // otherwise swallowed, so pairP2p and pairOtg carry on.
        try {
            if (serviceInterface != null) {
                if (!TextUtils.isEmpty(pairingInfo)) {
                    serviceInterface.setRemoteVersion(pairingInfo);
                }
                serviceInterface.prepareTransfer(mode, ipAddress, port, true);
            }
            // Stored even when it is empty or the service is absent, so gatherContent can apply it
            // later.
            encryptionKey = key;
            if (key != null && key.length() > 0 && serviceInterface != null) {
                serviceInterface.setEncryptionKey(key);
            }
        } catch (Exception e) {
            int errorCode = LauncherIntentService.commandId;
            Intent intent = new Intent("com.minonia.mct.android.ui.launcher_dc_event");
            intent.putExtra("LAUNCHER_DC_EVENT_ID", 3);
            intent.putExtra("LAUNCHER_DC_ERROR_CODE", errorCode);
            context.sendBroadcast(intent);
            log.debug(logTag, "ERROR, prepareTransfer()", e);
        }
    }

    /**
     * Applies the key as prepareTransfer does, but without reconfiguring the service; errors are
     * only logged.
     */
    protected final void setEncryptionKey(String key) {

        try {
            encryptionKey = key;
            if (encryptionKey != null && encryptionKey.length() > 0 && serviceInterface != null) {
                serviceInterface.setEncryptionKey(encryptionKey);
            }
        } catch (Exception e) {
            log.debug(logTag, "ERROR, setEncryptionKey()", e);
        }
    }
    protected final void setHostAddress(String address) {
        hostAddress = address;
    }

    /***
     * starts the transfer
     */
    protected final void startTransferThread() {
        try {

            // registerProgressReceiver creates and registers a receiver only while
            // progressReceiver is null, so the second call registers nothing more.
            registerProgressReceiver(new IntentFilter("com.minonia.p2p.TRANSFER_PROGRESS"));
            registerProgressReceiver(new IntentFilter("com.minonia.p2p.TRANSFER_PROGRESS"));
            // Looked up by transferMode; the manager is used only in source mode, so target mode
            // never touches the repository.
            final RemoteStorageManager manager = (RemoteStorageManager) Mct.getInstance().getRemoteStorageManagers().get(transferMode);

            // Repository setup, the space check and the service start run off the caller's thread.
            // A failure in either the repository or the remote call becomes update 14 followed by
            // notifyTransferComplete.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!isTargetMode) {
                            // Only a cloud repository calls connect before getRepository.
                            if ("cloud".contentEquals(repositoryType)) {
                                log.debug(logTag, "Deleting existing Repository on the cloud");
                                manager.connect();
                                log.debug(logTag, "Creating a new Repository on the cloud");
                            }

                            manager.getRepository();

                            log.debug(logTag, manager.toString());
                        }

                        try {

                            // localPath stays null for any mode other than p2p, and that null is
                            // what the service receives as its local path.
                            String localPath = null;
                            if (transferMode.contentEquals("p2p")) {

                                log.i(logTag, "transfer mode is p2p");
                                localPath = getDownloadDirectory().getAbsolutePath();
                            }
                            // validate the space
                            Long transferSize = 0L;
                            Long spaceAvailable = 0L;
                            // Adds up the sizes of every category still in transferItems, which
                            // startTransfer and populateCategories filled beforehand.
                            for (Map.Entry<String, TransferItems> entry: transferItems.entrySet()) {
                                transferSize += entry.getValue().getSize();
                            }
                            try {

                                // the phone's download folder (a cloud transfer has no local path)
                                StatFs stat = new StatFs(getDownloadDirectory().getAbsolutePath());
                                // The long-returning StatFs methods exist from API 18. On older
                                // devices the int values are widened before multiplying, so for
                                // example 2,000,000 blocks of 4096 bytes (about 8.2 GB) does not
                                // overflow int.
                                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    spaceAvailable = stat.getAvailableBlocksLong()*stat.getBlockSizeLong();
                                }
                                else {
                                    spaceAvailable = (long)stat.getAvailableBlocks()*(long)stat.getBlockSize();
                                }

                            } catch (Exception err) {
                                // If the size query fails, spaceAvailable stays 0, so the check
                                // below reports too little space for any selection.
                                log.warn(logTag, "Failed to get available space");
                                err.printStackTrace();
                            }

                            // At least 1025 bytes must remain after the transfer. For example,
                            // 10,000 bytes free with 9,000 selected leaves 1,000, so update 30 is
                            // sent with the selected size and the service is not started.
                            if(spaceAvailable-transferSize  <= 1024){

                                log.i(logTag, "Available Space: " + spaceAvailable);
                                log.i(logTag, "Total Selected Items Size: " + transferSize);

                                MctUpdateBroadcast.send(context, 30, String.valueOf(transferSize));
                            } else{

                                // Progress comes back as the TRANSFER_PROGRESS broadcast that the
                                // receiver registered above listens for.
                                serviceInterface.startTransfer(localPath, "com.minonia.p2p.TRANSFER_PROGRESS",
                                        "com.minonia.p2p.CANCEL_RESTORE", 5120,
                                        isTargetMode, false);

                                // With nothing selected, no progress broadcast would ever empty
                                // transferItems, so the finish is sent here; in p2p mode
                                // sendUserFinished waits 100 ms first.
                                if (transferItems.size() <= 0) {
                                    sendUserFinished(100);

                                    MctUpdateBroadcast.send(context, 21);
                                }

                            }

                        } catch (RemoteException e) {
                            log.debug(logTag, "Could not start transfer");
                            MctUpdateBroadcast.send(context, 14);
                            notifyTransferComplete();
                        }

                    } catch (RemoteStorageManager.RemoteStorageManagerException e1) {
                        log.debug(logTag, "Could not create repository");
                        MctUpdateBroadcast.send(context, 14);
                        notifyTransferComplete();
                    }
                }
            }).start();
        } catch (final Exception e) {

            // Handles failures before the worker thread starts, such as registering the receiver
            // or looking up the manager.
            MctUpdateBroadcast.send(context, 14);
            notifyTransferComplete();
        }

    }

    /**
     * Selects only the categories a partial list marks with ":1" and starts the transfer once
     * inventory is available. Off the cable it asks the service for the listed items; if they are
     * not complete yet, pendingPartialTransfer stays set and setTransferMode starts the transfer
     * later. On the cable it waits for the OTG inventory thread instead.
     */
    protected final void startPartialTransfer(final String partialContents)
    {
        log.debug(logTag, "partial transfer: %s", partialContents);

        // over the cable the partial's own thread starts it, once the inventory thread is done
        final boolean otgActive = isOtgActive();
        // Set before the thread starts so setTransferMode can see it. On the cable it stays false,
        // so the OTG inventory thread does not start a second transfer.
        pendingPartialTransfer = !otgActive;

        final boolean[] result = new boolean[1];
        result[0] = false;
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    String localPath = null;
                    if (transferMode.contentEquals("p2p")) {

                        log.i(logTag, "transfer mode is p2p");
                        localPath = getDownloadDirectory().getAbsolutePath();

                    }

                    log.i(logTag, "Partial Transfer - 1");
                    // over the cable the OTG scan has the inventory, as setTransferMode gets it: wait for its thread
                    if (!otgActive) {
                        serviceInterface.getItemsFromUserInventory(
                                partialContents,
                                40000,
                                localPath,
                                100 * 1000,
                                true
                        );
                    } else {
                        // Blocks until the OTG scan thread counts down. That thread selects all
                        // categories before counting down, so the selection set below wins. The
                        // latch is used only once: after the first countdown, later partial
                        // transfers do not wait.
                        otgInventoryDone.await();
                    }
                    log.i(logTag, "Partial Transfer - 2");

                    boolean retrieved = false;
                    // On the cable, the library's running state counts as the inventory being
                    // retrieved, instead of the service's inventory flag.
                    retrieved = otgActive ? mobileContentTransfer.isRunning() : serviceInterface.isInventoryComplete();
                    log.debug(logTag, "mServiceInterface.getItemsFromUserInventory(), retrieved: %b", retrieved);

                    String categories[] = partialContents.split(";");
                    String ourCategoryList = "";
                    for (String aCat: categories)
                    {
                        // Only entries marked ":1" are kept and rewritten to ":all". For example,
                        // "contacts.sync:1;photos:0" becomes "contacts.sync:all;", so contacts
                        // transfers with no time limit.
                        if (aCat.contains(":1"))
                        {
                            ourCategoryList += aCat.replace(":1", ":all") + ";";
                        }
                    }

                    // Replaces any earlier selection. If no entry had ":1", the empty list takes
                    // setCategoryMode's per-category branch, which clears categoryTimespans and
                    // leaves nothing selected.
                    setCategoryMode("hide", ourCategoryList);
                    log.debug(logTag, "partial transfer cat:%s", ourCategoryList);

                    // When not retrieved, nothing starts here; off the cable, setTransferMode's
                    // pending check starts the transfer once inventory arrives.
                    if (retrieved) {
                        log.debug(logTag, "Media retrieved starting transfer");
                        startTransfer();
                    }
                    else
                    {
                        log.debug(logTag, "Media not retrieved will start partial transfer once inventory arrives");
                    }

                } catch (RemoteException e) {
                   log.debug(logTag, "ERROR: getItemsFromUserInventory()", e);
                } catch (Exception e) {
                    log.warn(logTag, "ERROR: getItemsFromUserInventory():", e.toString());
                }
            }

        }).start();
    }


    /**
     * True for every name once all categories are selected. Otherwise it is true only for names
     * parsed from the selection, including those stored with -1 for an unknown label.
     */
    protected final boolean isCategorySelected(String category)
    {
        return ((allCategoriesSelected ) || (categoryTimespans.get(category) != null));
    }

    /**
     * Stores the mode and parses the selection only for mode "hide" with a non-null selection.
     * Exactly "all.sync" or "all.sync:all" selects all categories with no limit. Any other
     * selection containing "all.sync" selects all and takes the label after the last colon:
     * "all.sync:last-6mo;" gives 180. Otherwise each "name:label" entry maps the name to that
     * label's days.
     */
    protected final void setCategoryMode(String mode, String selections)
    {
        if (mode != null)
        {
            log.debug(logTag, "category mode:" + mode);
            categoryMode = mode;
        }
        else
        {
            log.debug(logTag, "category mode is null");
        }
        // A null mode keeps the previous categoryMode, and a null selection keeps the previous
        // parsed selection, as when startTargetMode passes null.
        if(mode != null && selections != null && mode.contentEquals("hide")) {

            log.debug(logTag, "category Selection:" + selections);

            categorySelection = selections;
            if(categorySelection.contentEquals("all.sync:all") || categorySelection.contentEquals("all.sync"))
            {
                //Means user has selected all items
                allCategoriesSelected = true;
                selectedTimespan = -1;
            }
            else {

                // In this branch categoryTimespans is not cleared, but isCategorySelected and
                // getCategoryTimespan ignore it while all categories are selected.
                if (categorySelection.contains("all.sync")) {
                    allCategoriesSelected = true;
                    int index = categorySelection.lastIndexOf(":");

                    // The index > 1 test requires the last colon to come after the first two
                    // characters, so a name must come before the label.
                    if (index > 1) {

                        String label = categorySelection.substring(index + 1).replace(";", "");
                        //Set the selected Timespan
                        selectedTimespan = timespanDaysByLabel.get(label.trim());
                    }
                }
                else {

                    allCategoriesSelected = false;
                    categoryTimespans.clear();

                    // Java's split drops trailing empty strings, so a closing ";" adds no entry.
                    // For example, "contacts.sync:last-3mo;photos:bogus;" maps contacts.sync to 90
                    // and photos to -1.
                    String[] categories = categorySelection.split(";");
                    for (int i = 0; i < categories.length; i++) {
                        String categorySelection = categories[i];
                        int index = categorySelection.lastIndexOf(":");
                        if (index > 1) {
                            String datePeriod = categorySelection.substring(index + 1);
                            if (timespanDaysByLabel.get(datePeriod.trim()) != null) {
                                //Add the valid category only
                                categoryTimespans.put(categorySelection.substring(0, index), timespanDaysByLabel.get(datePeriod.trim()));
                                log.debug(logTag, "Added transfer cat:" + categorySelection);
                            } else {

                                log.debug(logTag, "Invalid timespan:" + categorySelection);
                                // A category with an unknown label is still selected, with -1 as
                                // its day limit.
                                categoryTimespans.put(categorySelection.substring(0, index), -1);

                            }
                        } else {
                            // An entry whose last colon is not past index 1, or that has no colon,
                            // is dropped and does not select anything.
                            log.debug(logTag, "Invalid Category:" + categorySelection);
                        }
                    }
                }
            }
        }
    }

    /**
     * With all categories selected, every category gets selectedTimespan. Otherwise a category
     * gets its stored days, or -1 if it is not selected. So -1 means both "no limit" and "not
     * selected", and isCategorySelected tells the two apart.
     */
    protected  final  int getCategoryTimespan(String category)
    {
        int timespanDays = -1;

        if (allCategoriesSelected)
        {
            timespanDays = selectedTimespan;
        }
        else
        {
            if (categoryTimespans.get(category) != null)
            {
                timespanDays = categoryTimespans.get(category);
            }
        }

        return timespanDays;
    }

    /**
     * Polls the service for inventory up to 100 times, 10 s apart, so the caller can block for
     * about 17 minutes plus the time of each remote call. Each round first pings the Wi-Fi gateway
     * and hostAddress once and logs the output; the ping results do not affect the loop.
     */
    private boolean waitForContentRetrieved()
    {
        long qTimeStart = System.currentTimeMillis();
        boolean retrieved = false;
        for (int i = 0; (!retrieved) && (i < 100); i++) {

            String gatewayAddress = getGatewayAddress();

            String cmd1Result = execCommand("ping -c 1 " + gatewayAddress, false);
            cmd1Result = cmd1Result.trim().replaceAll("[\r\n]","");
            log.warn("GATEWAY PING (TARGET)", cmd1Result);

            String cmd2Result = execCommand("ping -c 1 " + hostAddress, false);
            cmd2Result = cmd2Result.trim().replaceAll("[\r\n]","");
            log.warn("HOST PING (TARGET)", cmd2Result);

            try {
                log.debug(logTag, "mServiceInterface.getMedia(), attempt: %d", i);
                // Without a service interface retrieved stays false, and the loop just sleeps and
                // tries again.
                if (serviceInterface != null) {
                    String v = serviceInterface.getLocalVersion();
                    log.debug(logTag, "have mServiceInterface:  localVer=%s", v);
                    serviceInterface.getInventory(40000, null, 100*1000, true);
                    retrieved = serviceInterface.isInventoryComplete();
                }

                long t = System.currentTimeMillis();

                log.debug(logTag, "mServiceInterface.getMedia(), retrieved: %b, t: %d", retrieved, (t - qTimeStart));
            } catch (RemoteException e) {
                log.debug(logTag, "ERROR: isContentRetrieved()", e);
            }

            if (!retrieved) {
                try {
                    int retryMillisecs = 10 * 1000;
                    log.debug(logTag, "mServiceInterface.getMedia(), sleep(): %d", retryMillisecs);
                    Thread.sleep(retryMillisecs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return retrieved;
    }

    /**
     * Records the mode and obtains the inventory. Target p2p on the cable starts a background OTG
     * scan and returns at once. Target p2p off the cable blocks in waitForContentRetrieved. Every
     * other case fetches an item collection synchronously and starts the transfer directly. Only a
     * successful blocking p2p retrieval reaches the inventory broadcast and bandwidth test at the
     * end.
     */
    protected final void setTransferMode(String mode)
    {
        transferMode = mode;

        mobileContentTransfer.setUserId(transferMode);

        boolean bSendInventoryItems = true;

        boolean bContinueTransfer = false;

        if (transferMode.contentEquals("p2p") && (isTargetMode)) {

            if(isOtgActive()){

                new Thread(new Runnable() {
                @Override
                public void run() {

                    long qTimeStart = System.currentTimeMillis();
                    boolean retrieved = false;

                    try {
                        log.debug(logTag, "mMobileContentTransfer.getOTGMedia()");
                        if (mobileContentTransfer != null) {

                            // The scan result is read from isRunning right after disconnect; true
                            // counts as inventory retrieved.
                            mobileContentTransfer.disconnect();
                            retrieved = mobileContentTransfer.isRunning();

                            if (true == retrieved) {
                                // The inventory is broadcast first. A second thread then measures
                                // bandwidth, selects all categories with no limit, and only then
                                // releases otgInventoryDone, so a waiting partial transfer applies
                                // its own selection afterwards.
                                sendInventoryContentsBroadcast();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        log.debug(logTag, "calling testBandwidth");
                                        int[] testSizes = {2 * 1024 * 1024};
                                        testBandwidth(testSizes);

                                        allCategoriesSelected = true;
                                        selectedTimespan = -1;
                                        otgInventoryDone.countDown();
                                        // Starts the transfer only when a partial request made off
                                        // the cable is pending.
                                        if (pendingPartialTransfer) {
                                            pendingPartialTransfer = false;
                                            log.debug(logTag, "Inventory arrived, starting partial transfer");
                                            startTransfer();
                                        }
                                    }
                                }).start();

                            } else {

                                // Released on failure too, so a partial transfer waiting on the
                                // latch is not left blocked.
                                otgInventoryDone.countDown();
                                MctUpdateBroadcast.send(context, 17);
                            }
                        }
                        
                        long t = System.currentTimeMillis();

                        log.debug(logTag, "mServiceInterface.getMedia(), retrieved: %b, t: %d", retrieved, (t - qTimeStart));

                    } catch (Exception e) {
                        log.debug(logTag, "ERROR: isOTGContentRetrieved()", e);
                    }

                }
            }).start();

                if(isOtgActive()) {
                    return;
                }
                return;
         }
         else {

                // Blocks this caller until inventory arrives or the 100 attempts run out.
                bContinueTransfer = waitForContentRetrieved();
                log.debug(logTag, "bContinueTransfer = %s", String.valueOf(bContinueTransfer));

                if (!bContinueTransfer)
                {
                    // Update 17 is sent, and the inventory broadcast and bandwidth test are
                    // skipped.
                    bSendInventoryItems = false;
                    MctUpdateBroadcast.send(context, 17);
                }
                else
                {
                    //retrieval completed
                    if (pendingPartialTransfer)
                    {
                        // Cleared before starting, so a later inventory arrival cannot start the
                        // same partial transfer again.
                        pendingPartialTransfer = false;

                        log.debug(logTag, "Inventory arrived, starting partial transfer");

                        //Start the Partial transfer which was waiting for inventory to arrive
                        startTransfer();
                    }
                }
            }
        }
        else
        {
            // Target mode reads the collection from "cloud" and source mode from "p2p", and scan
            // progress is reported through createContentProgress.
            if (isTargetMode)
            {
                itemCollection = mobileContentTransfer.getItemCollection("cloud", createContentProgress());
            }
            else
            {
                itemCollection = mobileContentTransfer.getItemCollection("p2p", createContentProgress());
            }
            // A null collection is reported as update 21, and no transfer starts.
            if(itemCollection == null)
            {
                bSendInventoryItems = false;
                MctUpdateBroadcast.send(context, 21, "No contents on cloud or device for this user");
            } else {
                // Skips the inventory broadcast and starts the transfer right away with the
                // current selection.
                bSendInventoryItems = false;
                startTransfer();

            }

        }

        // After the bandwidth test, the selection is forced to all categories with no limit,
        // replacing any parsed selection.
        if (bSendInventoryItems)
        {
            sendInventoryContentsBroadcast();
            new Thread(new Runnable() {
                @Override
                public void run() {

                    int[] testSizes = {2 * 1024 * 1024};
                    testBandwidth(testSizes);

                    allCategoriesSelected = true;
                    selectedTimespan = -1;
                }
            }).start();

        }
    }

    /**
     * Runs the command directly, without a shell, and returns its standard output with a newline
     * after each line. Any failure returns an empty string. Only stdout is read.
     */
    private static String execCommand(String command, boolean asRoot) {
        String result = "";
        try {
            Runtime runtime = Runtime.getRuntime();
            Process p = runtime.exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String inputLine;
            while ((inputLine = reader.readLine()) != null) {
                result += inputLine + "\n";
            }
            p.destroy();
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Returns the Wi-Fi DHCP gateway as dotted text, or an empty string when there is no Wi-Fi
     * manager.
     */
    private String getGatewayAddress()
    {
        String gatewayAddress = "";
        WifiManager wm = (WifiManager)context.getSystemService (Context.WIFI_SERVICE);
        if (wm != null)
        {
            // DhcpInfo holds the IPv4 gateway with its first octet in the lowest byte, so the
            // bytes are read from low to high: 0x0101A8C0 becomes 192.168.1.1.
            int address = wm.getDhcpInfo().gateway;

            int b0 = address & 0xFF;
            // >>>= updates address, so each step shifts another 8 bits; the last step uses plain
            // >>> because no later step needs the value.
            int b1 = (address >>>= 8) & 0xFF;
            int b2 = (address >>>= 8) & 0xFF;
            int b3 = (address >>> 8) & 0xFF;

            gatewayAddress = "" + b0 + "." + b1 + "." + b2 + "." + b3;
        }
        return gatewayAddress;
    }

    /**
     * Sets up the source side. It pauses any transfer, starts the service's server, broadcasts the
     * server port as update 26, prepares p2p with no peer address and applies the stored key
     * again. It then scans content in an AsyncTask. isGathering allows one scan at a time and is
     * cleared on every early exit and when the scan finishes.
     */
    protected final void gatherContent()
    {
        log.debug(logTag, "TIME TO gatherContent()");

        // Only the call that flips the flag from false to true proceeds; overlapping calls just
        // log and return.
        if (isGathering.compareAndSet(false, true))
        {
            if (serviceInterface == null) {

                log.debug(logTag, "Service is not connected");
                isGathering.set(false);
            } else {
                log.debug(logTag, "PREPARE TO START THE SERVER");
                try {
                    serviceInterface.pauseTransfer();
                    if (!serviceInterface.startServer(0, false)) {
                        log.warn(logTag, "Unable to start Server!!!!");
                        isGathering.set(false);
                        return;
                    } else {
                        log.warn(logTag, "LOOKUP THE PORT");
                        servicePort = serviceInterface.getServerPort();
                        MctUpdateBroadcast.send(context, 26, "" + servicePort);
                        serviceInterface.prepareTransfer("p2p", "", 0, false);

                        if (encryptionKey != null && encryptionKey.length() > 0 && serviceInterface != null) {
                            serviceInterface.setEncryptionKey(encryptionKey);
                        }
                    }
                } catch (RemoteException e) {
                    log.debug(logTag, "Error on startServer()", e);
                    isGathering.set(false);
                    return;
                }

                // The gateway ping is only logged; its result does not affect the scan.
                String cmdResult = execCommand("ping -c 1 " + getGatewayAddress(), false);
                cmdResult = cmdResult.trim().replaceAll("[\r\n]","");
                log.debug("GATEWAY PING (SOURCE)", cmdResult);

                // doInBackground runs the library scan on a worker thread, while AsyncTask runs
                // onPreExecute and onPostExecute on the main thread.
                new AsyncTask()
                {
                    @Override
                    protected void onPreExecute() {

                        scanStartTime = System.currentTimeMillis();
                        log.debug(logTag, "CONTENT-SCAN: Content scanning is about to start");
                    }

                    @Override
                    protected void onPostExecute(Object o) {

                        ItemCollection objectResult = (ItemCollection) o;
                        // Cleared only when the scan result arrives, so a new gather cannot start
                        // while a scan is running.
                        isGathering.set(false);
                        log.i(logTag, "CONTENT-SCAN: PostExecute: invItms=%d", (objectResult == null) ? -1 : objectResult.getItemCount());

                        scanEndTime = System.currentTimeMillis();

                        if (objectResult == null) {
                            log.warn(logTag, "ERROR: can't populate inventory");
                        }

                        log.debug(logTag, "CONTENT-SCAN: Content scanning is Finished, t: %d ms", (scanEndTime - scanStartTime));

                    }

                    @Override
                    protected Object doInBackground(Object[] params)
                    {
                        log.debug(logTag, "CONTENT-SCAN: Content scanning is Starting");
                        // Only the end and per-category completion are forwarded, as updates 17
                        // and 6; other scan events are ignored.
                        return mobileContentTransfer.getItemCollection("p2p", new ContentProgress() {
                            @Override public void onComplete()
                            {
                                log.debug(logTag, "complete()");
                            }
                            @Override public void onProgress(ProgressInfo info) {}
                            @Override public void onCategoryProgress(String category, ProgressInfo info) {}
                            @Override
                            public void onEnd() {

                                MctUpdateBroadcast.send(context, 17, null, null, null);
                            }

                            @Override
                            public void onCategoryComplete(String category, long count) {


                                MctUpdateBroadcast.send(context, 6, null, null, null);
                            }
                            @Override
                            public void onCategoryError(String category, Exception e) {}
                            @Override public void onError(Exception e) {}
                        });
                    }

                }.execute();
            }
        }
        else
        {
            log.debug(logTag, "CONTENT-SCAN: already gathering - wait for completion! (%b)", isGathering.get());
        }
    }

    /***
     *Creates the object required to send the broadcast to Notify user about the received inventory content.
     */
    protected final void sendInventoryContentsBroadcast()
    {
        // Summarises the library's inventory into per-category counts and sizes. It broadcasts one
        // update 22 per category, then one update 23 holding all of them. Settings-like keys are
        // merged into "settings.sync" and SMS and MMS into "messages.sync"; MMS attachments add
        // size only. Non-transferable contacts are deselected in the library instead of being
        // listed.
        log.debug(logTag, "sendInventoryContentsBroadcast: Sending the broadcast for the inventory contents received on target");

        // This local map hides the field, so the broadcast never changes the categories the
        // progress receiver waits for.
        Map<String, TransferItems>  transferItems = new HashMap<>();
        long remainingMessages = 0;
        long remainingMessagesSize = 0;

        boolean needsSettingsCategory = false;
        long settingsItemsCount = 0;
        long settingsItemsSize = 0;

        Map<String, Item> items = mobileContentTransfer.getItems();
        for (Map.Entry<String,Item> entry : items.entrySet())
        {
            Item item = entry.getValue();
            log.debug(logTag, "sendInventoryContentsBroadcast: Key: " + entry.getKey() + " Size: " + item.getSize());
            if(entry.getKey().equals("settings.sync")
                    || entry.getKey().equals("userdictionary")
                    || entry.getKey().equals("ringtones")
                    || entry.getKey().equals("wifi")
                    || entry.getKey().equals("bookmarks")
                    || entry.getKey().equals("wallpapers")
                    || entry.getKey().equals("applications")
                    || entry.getKey().equals("group.settings"))
            {
                settingsItemsCount += item.getCount();
                settingsItemsSize += item.getSize();

                log.debug(logTag, "Settings Inventory: Key: " + entry.getKey() + " Size: " + item.getSize());

                needsSettingsCategory = true;
            }
            else if((entry.getKey().equals("sms.sync")) || (entry.getKey().equals("mms.sync")))
            {
                // For example, SMS with 10 items (2,000 bytes), MMS with 3 items (5,000 bytes) and
                // attachments of 1,000,000 bytes give messages.sync 13 items and 1,007,000 bytes.
                remainingMessages += item.getCount();
                remainingMessagesSize += item.getSize();
            }
            else if(entry.getKey().equals("mms.sync.attachments"))
            {
                remainingMessagesSize += item.getSize();
            }
            else if(entry.getKey().equals("contacts.sync.nonTransferrable"))
            {
                mobileContentTransfer.setCategorySelected("contacts.sync.nonTransferrable", false, 0);
            }
            else
            {
                log.debug(logTag, "Got standard category: Key: " + entry.getKey() + " Size: " + item.getSize());
                TransferItems transferItem = new TransferItems(entry.getKey(), item.getCount(), item.getSize());
                transferItems.put(entry.getKey(), transferItem);
            }
        }

        // If only attachments are present, the message count stays 0 and no messages entry is
        // added.
        if (remainingMessages > 0)
        {
            TransferItems transferSms = new TransferItems("messages.sync", (int)remainingMessages, remainingMessagesSize);
            transferItems.put("messages.sync", transferSms);
        }

        if (needsSettingsCategory)
        {
            TransferItems transferWifi = new TransferItems("settings.sync", settingsItemsCount, settingsItemsSize);
            transferItems.put("settings.sync", transferWifi);
            log.debug(logTag, "Settings Inventory:  Total Size: " + settingsItemsSize);

        }
        // get the dynamic categories from the mct lib
        RestoreDetails externalRestoreDetails = createRestoreDetails();
        // The library's dynamic categories are added last, so they replace any entry with the same
        // name built from the raw items.
        List<TransferableCategory> transferableCategories = mobileContentTransfer.getTransferableCategories(selectedTimespan, false);

        for (final TransferableCategory genericCategory : transferableCategories)
        {
                TransferItems transferItems1 = new TransferItems(genericCategory.getName(), genericCategory.getCount(), genericCategory.getSizeInBytes());
                transferItems.put(genericCategory.getName(), transferItems1);
        }

        for (Map.Entry<String, TransferItems> transferitem : transferItems.entrySet())
        {
            TransferItems item = transferitem.getValue();
            log.debug(logTag, "Got Content Category = " + transferitem.getKey() + " Files: "+ (int) item.getFileCount()+ " Size:"+ item.getSize());
            int fileCount = (int) item.getFileCount();
            TransferItems items1 = transferitem.getValue();
            // A zero size for contacts, messages or call logs is replaced by 1024 bytes per item:
            // for example, 50 contacts become 51,200 bytes. This happens before ItemCategory reads
            // the size, because item and items1 are the same object.
            if (items1.getSize()==0 &&(transferitem.getKey().equals("contacts.sync")||(transferitem.getKey().equals("messages.sync")
                    ||transferitem.getKey().equals("calllogs.sync"))))
            {
                items1.setSize(1024*items1.getFileCount());
            }
            // Each category goes both into the combined details for update 23 and into a fresh
            // one-category details object for its own update 22.
            ItemCategory aCategory = new ItemCategory(transferitem.getKey(), fileCount, 0, 0, item.getSize(), 0);
            externalRestoreDetails.putCategory(transferitem.getKey(), aCategory);
            RestoreDetails details = createRestoreDetails();
            details.putCategory(transferitem.getKey(), aCategory);
            MctUpdateBroadcast.send(context, 22, details, null, "Inventory Contents Status");

        }
        MctUpdateBroadcast.send(context, 23, externalRestoreDetails, null, "Inventory Contents Complete");
        log.debug(logTag, "Sent broadcast Inventory Contents Status");
    }


    protected final void resetMediaCache(){

        mobileContentTransfer.reset();
    }

    /**
     * Start the Transfer
     */
    protected final void startTransfer() {
        // Runs on a new thread and first sends data-collection event 2. In "show" mode it only
        // asks the UI to show the selection screen. Otherwise it pushes the selection to the
        // library, records the selected categories in transferItems and restoreDetails, and calls
        // startTransferThread. transferItems is only added to here, never cleared, so entries from
        // an earlier call stay.
        try {

            new Thread(new Runnable() {
                @Override
                public void run() {


                    Intent intent = new Intent("com.minonia.mct.android.ui.launcher_dc_event");
                    intent.putExtra("LAUNCHER_DC_EVENT_ID", 2);
                    context.sendBroadcast(intent);

                    if(categoryMode != null && categoryMode.contentEquals("show"))
                    {
                        log.debug(logTag, "Sending the broadcast to show content selection screen");
                        Intent intent1 = new Intent("com.minonia.mct.android.ui.show_content_selection");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
                    }
                    else
                    {
                        // The fixed categories follow the UI's grouped names. The three message
                        // kinds and messages.sync follow "messages.sync"; wifi and wallpapers
                        // follow "settings.sync".
                        mobileContentTransfer.setCategorySelected("contacts.sync", isCategorySelected("contacts.sync"), getCategoryTimespan("contacts.sync"));
                        mobileContentTransfer.setCategorySelected("calllogs.sync", isCategorySelected("calllogs.sync"), getCategoryTimespan("calllogs.sync"));
                        mobileContentTransfer.setCategorySelected("sms.sync", isCategorySelected("messages.sync"), getCategoryTimespan("messages.sync"));
                        mobileContentTransfer.setCategorySelected("mms.sync", isCategorySelected("messages.sync"), getCategoryTimespan("messages.sync"));
                        mobileContentTransfer.setCategorySelected("mms.sync.attachments", isCategorySelected("messages.sync"), getCategoryTimespan("messages.sync"));
                        mobileContentTransfer.setCategorySelected("messages.sync", isCategorySelected("messages.sync"), getCategoryTimespan("messages.sync"));
                        mobileContentTransfer.setCategorySelected("wifi", isCategorySelected("settings.sync"), getCategoryTimespan("settings.sync"));
                        mobileContentTransfer.setCategorySelected("wallpapers", isCategorySelected("settings.sync"), getCategoryTimespan("settings.sync"));

                        // start dynamic categories transfer
                        List<TransferableCategory> transferableCategories = mobileContentTransfer.getTransferableCategories(selectedTimespan, false);

                        // Each dynamic category gets its selection and day limit from the parsed
                        // selection; the selected ones also become transfer items and restore
                        // categories.
                        for (final TransferableCategory genericCategory : transferableCategories)
                        {
                            mobileContentTransfer.setCategorySelected(genericCategory.getName(), isCategorySelected(genericCategory.getName()), getCategoryTimespan(genericCategory.getName()));
                            if(isCategorySelected(genericCategory.getName()))
                            {
                                TransferItems transferItems1 = new TransferItems(genericCategory.getName(), genericCategory.getCount(), genericCategory.getSizeInBytes());
                                transferItems.put(genericCategory.getName(), transferItems1);
                                ItemCategory ca = new ItemCategory(genericCategory.getName(), genericCategory.getCount(), 0, 0, genericCategory.getSizeInBytes(), 0);
                                restoreDetails.putCategory(genericCategory.getName(), ca);
                            }
                        }

                        // Adds the selected categories from the raw inventory, including the
                        // merged messages entry in target mode.
                        populateCategories();

                        // When setTransferMode loaded a collection, each selected category with at
                        // least one item gets an entry counted and sized from that collection,
                        // replacing earlier entries of the same name.
                        if(itemCollection != null)
                        {
                            itemCollection.getItemCount();
                            String[] categories = itemCollection.getCategories();
                            for (int i = 0; i < categories.length; i++) {
                                HashMap<String, Item> categoryItemList = itemCollection.getItems(categories[i]);
                                if (categoryItemList != null) {
                                    int fileCount = 0;
                                    long categorySize = 0;
                                    for (HashMap.Entry<String, Item> entry : categoryItemList.entrySet()) {
                                        categorySize += entry.getValue().getSize();
                                        fileCount++;
                                    }
                                    if (fileCount > 0) {
                                        if (isCategorySelected(categories[i])) {
                                            TransferItems transferItems1 = new TransferItems(categories[i], fileCount, categorySize);
                                            transferItems.put(categories[i], transferItems1);
                                        }
                                    }
                                }
                            }
                            for (Map.Entry<String, TransferItems> transferitem : transferItems.entrySet()) {

                                log.debug(logTag, "Will transfer Category = " + transferitem.getKey() + ", Files = " + transferitem.getValue().getFileCount());
                            }

                        }

                        // startTransferThread checks the sizes just collected against free space
                        // before it asks the service to start.
                        startTransferThread();

                    }
                }
            }).start();
        } catch (Exception e) {


            // Handles a failure to start the worker thread, reported the same way as a failure
            // inside it.
            MctUpdateBroadcast.send(context, 14);
            notifyTransferComplete();
        }

    }

    /**
     * Creates and registers the receiver only while progressReceiver is null, so repeated calls do
     * nothing; releaseResources unregisters it and clears the field.
     */
    private void registerProgressReceiver(IntentFilter intentFilterProgress) {
        if (progressReceiver == null) {
            // Each progress broadcast carries a bundle with tallies for every category, the
            // current category name and an item error count. When the tallies are missing or
            // errorCount reaches maxErrors, the transfer is treated as lost: update 14 is sent and
            // completion follows.
            progressReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent)
                {
                    String categoryName;

                    Bundle progress = intent.getBundleExtra("progress");
                    AllTransferableCategories tallies = (AllTransferableCategories) progress.getSerializable("tallies");
                    categoryName = progress.getString("item_category_name");
                    int itemErrorCount = progress.getInt("item_error_count");
                    if (itemErrorCount > 0) {
                        //An error has been encountered, increment count
                        errorCount += itemErrorCount;

                    } else {
                        errorCount = 0;
                    }
                    if ((tallies != null) && (errorCount < maxErrors))
                    {
                        if (categoryName != null)
                        {
                            log.debug(logTag, "Current Category name: " + categoryName);

                            //If message category, add all the message related items
                            TransferableCategory transferableCategory = null;

                            if (!TextUtils.isEmpty(categoryName))
                            {
                                // A non-message category uses its own tally. Message categories
                                // are merged into one "messages.sync" tally by summing across all
                                // four message names: SMS 100 items with 40 KB remaining plus MMS
                                // 20 items with 10 KB remaining give 120 items with 50 KB
                                // remaining.
                                if (!isMessagesCategory(categoryName)) {
                                    for (int i = 0; i < tallies.size(); i++) {
                                        if (tallies.get(i).getName().equals(categoryName)) {
                                            transferableCategory = tallies.get(i);
                                            break;
                                        }
                                    }
                                } else {
                                    int totalItems = 0, completedItems = 0;
                                    long totalSize = 0, remainingBytes = 0;
                                    for (int i = 0; i < tallies.size(); i++) {
                                        TransferableCategory category = tallies.get(i);
                                        if (isMessagesCategory(category.getName())) {
                                            totalItems += category.getCount();
                                            totalSize += category.getSizeInBytes();
                                            remainingBytes += category.getRemaining();
                                            completedItems += category.getTransferredFiles();
                                        }
                                    }
                                    transferableCategory = new TransferableCategory("messages.sync", totalItems
                                            , totalSize, remainingBytes);
                                    transferableCategory.setTransferredFiles(completedItems);

                                }
                            }

                            if (transferableCategory != null)
                            {
                                TransferItems item = transferItems.get(categoryName);

                                // transferItems stores messages under "messages.sync", so SMS and
                                // MMS names are redirected there; the redirected name is also what
                                // update 11 reports.
                                if (item == null)
                                {
                                    if((categoryName.contentEquals("mms.sync.attachments")) || (categoryName.contentEquals("mms.sync")) || (categoryName.contentEquals("sms.sync")))
                                    {
                                        categoryName = "messages.sync";
                                        item = transferItems.get(categoryName);
                                    }
                                }
                                if (item != null) {

                                    long currentCategoryTransferredSize = 0;
                                    // Transferred bytes are the size minus the remaining bytes, or
                                    // 0 when remaining exceeds the size: 5,000 total with 1,200
                                    // remaining gives 3,800.
                                    if (transferableCategory.getSizeInBytes() >= transferableCategory.getRemaining()) {
                                        currentCategoryTransferredSize = transferableCategory.getSizeInBytes() - transferableCategory.getRemaining();
                                    }
                                    log.debug(logTag, "Current Category: " + transferableCategory.getName());

                                    log.debug(logTag, "Current Category total bytes: " + Long.toString(transferableCategory.getSizeInBytes()));
                                    log.debug(logTag, "Current Category remaining bytes: " + Long.toString(transferableCategory.getRemaining()));
                                    log.debug(logTag, "Current Category transferred bytes: " + Long.toString(currentCategoryTransferredSize));
                                    log.debug(logTag, "Current Category total files: " + Long.toString(transferableCategory.getCount()));
                                    log.debug(logTag, "Current Category completed files: " + Long.toString(transferableCategory.getTransferredFiles()));

                                    ItemCategory aCategory = new ItemCategory(transferableCategory.getName(), transferableCategory.getCount(),
                                                        transferableCategory.getTransferredFiles(), 0, transferableCategory.getSizeInBytes(),
                                                        currentCategoryTransferredSize);

                                    restoreDetails.updateCategory(aCategory.getName(), true, currentCategoryTransferredSize, transferableCategory.getTransferredFiles());

                                    long bytesPerSecond = 0;
                                    // The service's baseline speed feeds the ETA in
                                    // restoreDetails; a remote failure only skips that update.
                                    try {
                                        bytesPerSecond = serviceInterface.getStatisticsBaseline();
                                        log.debug(logTag, "Current Category set bytes per second " + Long.toString(bytesPerSecond));
                                        restoreDetails.setBytesPerSecond(bytesPerSecond);
                                        log.debug(logTag, "Current Category eta "+ restoreDetails.getElapsedTime());
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                        log.debug(logTag, "Exception in mServiceInterface.getBytesPerSecond");
                                    }

                                    MctUpdateBroadcast.send(context, 11, restoreDetails, categoryName, "Transfer In Progress");

                                    // TransferItems.update decides when a category is complete. A
                                    // completed category leaves the map, and when the last one
                                    // leaves, update 12 is sent and sendUserFinished runs without
                                    // delay.
                                    if (item.update(transferableCategory.getTransferredFiles(), currentCategoryTransferredSize))
                                    {
                                        log.debug(logTag, "Transfer complete for Current Category: " + transferableCategory.getName());
                                        transferItems.remove(categoryName);
                                        if (transferItems.size() <= 0) {
                                            log.debug(logTag, "Transfer complete for all categories ");
                                            MctUpdateBroadcast.send(context, 12);
                                            sendUserFinished(0);
                                        }
                                    }
                                }
                            }

                        } else {
                            log.debug(logTag, "Current Category name is null");
                        }
                    } else {

                        log.debug(logTag, "updateProgress(LOST CONNECTION): status=%s, countedErrors=%d", "error", errorCount);
                        MctUpdateBroadcast.send(context, 14);
                        notifyTransferComplete();
                    }

                }

            };
            // From API 33 a receiver registered at runtime must say whether it is exported; with
            // RECEIVER_NOT_EXPORTED it gets only this app's own broadcasts and system broadcasts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(progressReceiver, intentFilterProgress, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(progressReceiver, intentFilterProgress);
            }
        }
    }

    /**
     * Returns a small RestoreDetails whose total grows by each added category's total bytes. The
     * transferred size always reads 0, and the elapsed time is calculateTransferTime of the
     * running total.
     */
    protected final RestoreDetails createRestoreDetails() {

        return new RestoreDetails() {

            long totalBytes = 0;

            HashMap<String, ItemCategory> categories = new HashMap<>();

            @Override
            public long getTotalSize() {
                return totalBytes;
            }

            @Override
            public long getTransferredSize() {
                return 0;
            }

            @Override
            public long getElapsedTime() {
                return calculateTransferTime(totalBytes);
            }

            @Override
            public void putCategory(String categoryName, ItemCategory category) {
                categories.put(categoryName, category);
                totalBytes += category.getTotalBytes();
            }

            @Override
            public ItemCategory[] getCategories() {
                // The array follows HashMap iteration order, not the order categories were added.
                ItemCategory[] values = new ItemCategory[categories.size()];
                int i = 0;
                for (Map.Entry<String, ItemCategory> categoryEntry: categories.entrySet()) {
                    values[i++] = categoryEntry.getValue();
                }
                return values;
            }

            @Override
            public ItemCategory getCategory(String key) {
                return categories.get(key);
            }
        };
    }

    /**
     * Turns scan callbacks into update broadcasts. Per-category progress becomes update 5 with a
     * one-category details object; category and overall completion become 6; category errors,
     * general errors and the end of the scan become 17.
     */
    private ContentProgress createContentProgress() {

        return new ContentProgress() {
            @Override
            public void onProgress(ProgressInfo info) {
                log.debug(logTag, "Scanning progress");
            }

            @Override
            public void onCategoryProgress(String category, ProgressInfo info) {

                // Totals and current positions are cast to int, and sizes are left at 0 because
                // the scan reports only item counts here.
                ItemCategory aCategory = new ItemCategory(category,(int)info.getTotal(), (int)info.getCurrent(), 0, 0, 0);
                RestoreDetails restoreDetails1 = createRestoreDetails();
                restoreDetails1.putCategory(aCategory.getName(), aCategory);
                MctUpdateBroadcast.send(context, 5, restoreDetails1, category, "Scanning in Progress");
            }

            @Override
            public void onCategoryComplete(String category, long count) {

                MctUpdateBroadcast.send(context, 6, null, category, "Scanning Complete");
            }

            @Override
            public void onCategoryError(String category, Exception e) {

                MctUpdateBroadcast.send(context, 17,null,null, "Scanning Complete");
            }

            @Override
            public void onError(Exception e) {

                MctUpdateBroadcast.send(context, 17,null,null, "Scanning Complete");
            }

            @Override
            public void onComplete() {
                MctUpdateBroadcast.send(context, 6,null,null,"Scanning Complete");
            }

            @Override
            public void onEnd() {

                MctUpdateBroadcast.send(context, 17,null,null, "Scanning Complete");
            }
        };
    }

    /**
     * Pairs from a QR code. It waits for the service connection and reports reachability as update
     * 7 (same SSID, or the HTTP probe answers) or update 8. It prepares the service with the
     * code's address, port, key and pairing info whether or not the source was reachable. It then
     * applies the selection and fetches inventory through setTransferMode, which can block for
     * minutes.
     */
    protected final void pairP2p(String mode, String pairingQRCodeString,
                                 String categoryMode, String categorySelection)
    {

        try {
            // Polls every 100 ms until the connection callback clears connecting; an interrupt
            // ends the wait early because the catch is outside the loop.
            while (connecting) {
                Thread.sleep(100);
            }
        } catch(Exception ex) {
            log.debug(logTag, "ERROR in QRCode recognition: %s", ex);
        }

        log.debug(logTag, "pairP2p: QR code: " + pairingQRCodeString + " Transfer Mode: " + mode + " Category Mode: " + categoryMode);
        QRCode qrCode = new QRCode(pairingQRCodeString);

        String localSSID = SsidGetter.getInstance().getSsid(context, log);
        boolean isSourceSSID = false;
        // An empty SSID in the code skips the comparison and relies on the HTTP probe alone.
        if (!TextUtils.isEmpty(qrCode.getSsid())) {
            isSourceSSID = qrCode.getSsid().equalsIgnoreCase(localSSID);
            log.i(logTag, "P2P-FLOW-TARGET: Compared sourceSSID=%s and localSSID=%s; result=%b", qrCode.getSsid(), localSSID, isSourceSSID);
        }
        if (isSourceSSID || (pingSource(qrCode.getIp(), qrCode.getPort()))) {
            MctUpdateBroadcast.send(context, 7, null);
        } else {
            MctUpdateBroadcast.send(context, 8, null);
        }
        prepareTransfer("p2p", qrCode.getIp(), qrCode.getPort(), qrCode.getSourceKey(), qrCode.getPairingInfo() );
        // Only the exact mode "target" turns on target mode; the first test is implied by the
        // second.
        if(!mode.contentEquals("source") && mode.contentEquals("target"))
        {
            isTargetMode = true;
        }
        setCategoryMode(categoryMode, categorySelection);
        setTransferMode("p2p");
    }

    /**
     * Pairs over the cable. It waits for the service, switches the OTG manager to the given device
     * or to one it finds, subscribes this helper for device events once, and reports update 31 or
     * 8. It then waits for the responder folder, prepares p2p with no address or key, and fetches
     * inventory. A device removed before or during the folder wait aborts; a folder timeout
     * without removal only sends update 8 and continues.
     */
    protected final void pairOtg(String mode, UsbDevice aDevice, String categoryMode, String categorySelection){

        try {
            while (connecting) {
                Thread.sleep(100);
            }
        } catch(Exception ex) {
            log.debug(logTag, "ERROR in PairOtg: %s", ex);
        }
        log.debug(logTag, "pairOtg: USB device: " + (aDevice != null ? aDevice.getDeviceName() : null) + " Transfer Mode: " + mode + " Category Mode: " + categoryMode+"Category Selection: "+categorySelection);
        boolean isOtgPaired = false;

        log.debug(logTag, " setOTGMode : " + (aDevice != null ? aDevice.getDeviceName() : null));
        // With a device given, no search is done and no update 31 is sent here; the search branch
        // sends 31 as soon as it finds a device.
        if (aDevice != null)
        {
            OTGManager.initialize(context, log, null).onOtgModeChanged(aDevice);
            isOtgPaired = true;
        }
        else
        {
            // Start of code to start non-paired OTG as default
            UsbDevice device = OTGManager.findOtgDevice(context);
            if (device != null)
            {
                OTGManager.initialize(context, log, null).onOtgModeChanged(device);
                MctUpdateBroadcast.send(context, 31, "Target is paired with OTG source device");
                isOtgPaired = true;
            }
            // End of code to start non-paired OTG as default
        }

        log.debug(logTag, " doOTGSubscribe : " + otgSubscribed);
        // The listener is added once per subscription; releaseResources removes it and clears
        // otgSubscribed.
        if (!otgSubscribed) {
            otgSubscribed = true;
            otgListener = this;
            OTGManager.initialize(context, log, null).addListener(otgListener);
            log.debug(logTag, "doOTGSubscribe addListener subscribed: ");
        }

        if(!isOtgPaired){
            log.debug(logTag, "OTG_PAIRING FAILED");
            MctUpdateBroadcast.send(context, 8, null);

        }
        else{
            log.debug(logTag, "OTG_DEVICE_PAIRED");
            MctUpdateBroadcast.send(context, 31, null);
        }

        OTGManager mOtgManager = OTGManager.getInstance();
        Object path = mOtgManager.findActiveResponderFolder();

        if (path == null){

            if (otgDeviceRemoved) {
                log.debug(logTag, "OTG_DEVICE REMOVED");
                MctUpdateBroadcast.send(context, 8, null);
                return;
            }

            // Waits for the responder folder to appear; a removal during the wait is told apart
            // from a plain failure by otgDeviceRemoved.
            if(!mOtgManager.waitForResponderFolder()){

                if (otgDeviceRemoved) {
                    log.debug(logTag, "OTG_DEVICE REMOVED");
                    MctUpdateBroadcast.send(context, 8, null);
                    return;
                } else {
                    log.debug(logTag, "OTG_PAIRING FAILED");
                    MctUpdateBroadcast.send(context, 8, null);
                }
            }
        }

        if(!mode.contentEquals("source") && mode.contentEquals("target"))
        {
            isTargetMode = true;
        }

        // An empty key means prepareTransfer stores "" and sets no key on the service.
        prepareTransfer("p2p", "", 0, "", "");
        setCategoryMode(categoryMode, categorySelection);
        setTransferMode("p2p");

    }



    /**
     * Probes reachability with an HTTP PUT to the source's address and a 3 s connect timeout. Any
     * HTTP response, even an error status, counts as reachable, and so does an EOF while reading
     * it. A connect failure or any other read error counts as not reachable.
     */
    private boolean pingSource(String ip, int port) {
        HttpURLConnection conn;
        try {
            log.i(logTag, "P2P-FLOW-TARGET: findSource(): 'pinging' %s:%d", ip, port);
            URL target = new URL("http://" + ip + ":" + port);
            conn = (HttpURLConnection) target.openConnection();
            conn.setRequestMethod("PUT");
            conn.setConnectTimeout(3000);
            conn.connect();
        } catch (Exception ex) {
            log.debug(logTag, "Error, findSource(): probably timeout...", ex);
            return false;
        }
        boolean result;
        try {
            int response = conn.getResponseCode();
            log.i(logTag, "P2P-FLOW-TARGET: findSource(): response=%d", response);
            result = true;
        } catch (EOFException ex) {
            log.i(logTag, "P2P-FLOW-TARGET: findSource(): problem reading response...", ex);
            result = true;
        } catch (Exception ex) {
            log.i(logTag, "P2P-FLOW-TARGET: Error, findSource(): ", ex);
            result = false;
        } finally {
            conn.disconnect();
        }
        return result;
    }

    /**
     * The selection is null, so pairing sets mode "hide" but keeps the previously parsed
     * selection.
     */
    public final void startTargetMode(String pairingQRCodeString) {

        pairP2p("target", pairingQRCodeString, "hide", null);
    }

    /**
     * Populate the transfer items for the selected categories
     */
    protected final void populateCategories()
    {
        // Adds every selected, non-empty inventory category to transferItems and restoreDetails.
        // SMS and MMS counts, plus attachment sizes, are merged into one "messages.sync" entry.
        // That entry is added only in target mode, together with a receiver that restores the
        // default SMS app when the transfer completes.
        int remainingMessages = 0;
        long remainingMessagesSize = 0;
        Map<String, Item> items = mobileContentTransfer.getItems();
        for (Map.Entry<String,Item> entry : items.entrySet())
        {
            Item item = entry.getValue();
            if((entry.getKey().equals("sms.sync")) || (entry.getKey().equals("mms.sync")))
            {
                remainingMessages += item.getCount();
                remainingMessagesSize += item.getSize();
            }
            else if(entry.getKey().equals("mms.sync.attachments"))
            {
                remainingMessagesSize += item.getSize();
            }
            else if(entry.getKey().equals("contacts.sync.nonTransferrable"))
            {
                // not transferred
            }
            else
            {
                // A category with zero items is skipped even when it is selected.
                if(item.getCount()> 0 && isCategorySelected(entry.getKey()))
                {
                    TransferItems transferItems1 = new TransferItems(entry.getKey(), item.getCount(), item.getSize());
                    transferItems.put(entry.getKey(), transferItems1);
                    ItemCategory aCategory = new ItemCategory(entry.getKey(), item.getCount(), 0, 0, item.getSize(), 0);
                    restoreDetails.putCategory(entry.getKey(), aCategory);
                }
            }
        }

        if(remainingMessages > 0  && isCategorySelected("messages.sync"))
        {
            if (isTargetMode) {
                log.debug(logTag, "Showing non default SMS app warning for messages:" + Integer.toString(remainingMessages));
                // Forced to true, so in target mode the messages entry is always added and the
                // completion receiver will restore the default SMS app.
                defaultSmsAppResult = true;

                if (this.defaultSmsAppResult)
                {
                    TransferItems transferSms = new TransferItems("messages.sync", remainingMessages, remainingMessagesSize);
                    transferItems.put("messages.sync", transferSms);
                    ItemCategory aCategory = new ItemCategory("messages.sync", remainingMessages, 0, 0, remainingMessagesSize, 0);
                    restoreDetails.putCategory("messages.sync", aCategory);

                    log.debug(logTag, "Creating a transfer completed receiver to restore default SMS app");
                    // Any earlier receiver is unregistered first, so repeated calls leave only one
                    // registered.
                    if (transferCompleteReceiver != null) {
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(transferCompleteReceiver);
                    }
                    transferCompleteReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context receiverContext, Intent intent) {
                            log.debug(logTag, "Received broadcast TRANSFER_COMPLETED");
                            if (defaultSmsAppResult) {
                                // The app is restored only on API levels above 19; the flag is
                                // cleared either way, so a second completion broadcast does
                                // nothing.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                                    messagingAppUtils.restoreDefaultSmsApp();
                                }
                                defaultSmsAppResult = false;
                            }
                        }
                    };
                    LocalBroadcastManager.getInstance(context).registerReceiver(transferCompleteReceiver,
                            new IntentFilter("com.minonia.mct.android.ui.transfer_complete"));

                }
            }
        }
    }


    /**
     * Uses a folder under the public Downloads directory unless a path was set, and creates the
     * folder with its parents when missing. The space check, the p2p local path and pingSize all
     * use it.
     */
    public final File getDownloadDirectory() {
        if (TextUtils.isEmpty(downloadPath))
        {
            downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/Mobile Content Transfer";
        }
        File dir = new File(downloadPath);

        // Create the storage directory if it does not exist
        if (!dir.exists())
        {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Setting an empty path brings back the default on the next getDownloadDirectory call.
     */
    public final void setDownloadPath(String path) {
        downloadPath = path;
    }

    /***
     * Test the bandwidth through a ping
     */
    protected final void testBandwidth(int [] sizes)
    {

        // The loop body runs once, for i = 0, and reads only sizes[0]. A successful ping of 2 MiB
        // that takes 1,600 ms adds the sample (1600, 2097152) to the shared calculator.
        for (int i = 0; i <= 0; i++)
        {
              int s = sizes[0];
              long t = System.currentTimeMillis();

            if (pingSize(s))
            {
                t = System.currentTimeMillis() - t;
                bandwidthCalculator.add(t, s);
                log.debug(logTag, "successful ping: size=%d, speed=%d (bytes/sec)", s, bandwidthCalculator.getBytesPerSecond());
            }
            else
            {
                //Add record to result with low speed
                long value = 1;
                bandwidthCalculator.add(value, value);
            }
        }

        // The resulting rate becomes the service's baseline, which the progress receiver later
        // reads for ETAs. Source-device details are recorded as data-collection events, plus the
        // link speed when on the cable; any failure here is only logged.
        if (serviceInterface != null)
        {
            try
            {
                serviceInterface.setStatisticsBaseline(bandwidthCalculator.getBytesPerSecond());

                log.debug(logTag, "perceived service speed=%d (bytes/sec)", serviceInterface.getStatisticsBaseline());

                // On the cable the source details come from the OTG manager; otherwise they come
                // from the service.
                if(isOtgActive()){

                    // Code to create the source device details json and send it to Data Collection module.
                    JSONObject jsonObject = new JSONObject(OTGManager.getInstance().retrieveSourceDcStatus());
                    DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_SOURCE_DEVICE_DETAILS, jsonObject,null);
                    JSONObject jsonObjectLink = new JSONObject();
                    jsonObjectLink.put("link_speed",bandwidthCalculator.getAverageTransferRate());
                    DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_OTG_DETAILS, jsonObjectLink, null);
                }
                else {
                    // Code to create the source device details json and send it to Data Collection module.
                    JSONObject jsonObject = new JSONObject(serviceInterface.getDataCollection(40000));
                    DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_SOURCE_DEVICE_DETAILS, jsonObject, null);
                }
            }
            catch (Exception e)
            {
                log.debug(logTag, "ERROR testBandWidth()", e);
            }
        }
    }

    /***
     * Ping a given size by downloading on the Destination device.
     */
    private boolean pingSize(int s){

        // Asks the service to send s bytes into a file in the download folder, named after the
        // current time, then deletes the file. The result is false only when the remote call
        // throws; the file's contents are not checked.
        boolean result = true;

        File file = new File(getDownloadDirectory(), String.valueOf(System.currentTimeMillis()));

        try {
            serviceInterface.ping(s, file.getAbsolutePath());
        } catch (RemoteException e) {
            log.debug(logTag, "ERROR ping(%d)", e, s);
            result = false;
        } catch (Exception e) {

            log.debug(logTag, "ERROR ping()", e);
            result = false;
        }

        if (file.exists()){
            file.delete();
        }

        return result;
    }


    /**
     * Converts a byte total into milliseconds using the shared calculator, or returns 0 when no
     * calculator exists.
     */
    protected static long calculateTransferTime(long totalBytes){

        if(bandwidthCalculator != null){
            return bandwidthCalculator.calculateMilliseconds(totalBytes);
        }
        return 0;
    }

    /***
     * Sends the Broadcast about transfer completion.
     */
    protected final void notifyTransferComplete()
    {
        // When this boolean resource is true, completion is deferred: a local receiver is
        // registered again and sends transfer_complete only after the upload-completed broadcast.
        // Otherwise transfer_complete is sent at once. The messaging receiver in
        // populateCategories listens for that broadcast.
        if(context.getResources().getBoolean(R.bool.b)){

            log.debug(logTag, "Registering the broadcast receiver for dc upload complete");
            if (dcUploadReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(dcUploadReceiver);
            }
            dcUploadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    log.debug(logTag, "Stopping the launcher Service");
                    // Notify that the transfer has completed
                    Intent intent1 = new Intent("com.minonia.mct.android.ui.transfer_complete");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
                }
            };

            LocalBroadcastManager.getInstance(context).registerReceiver(dcUploadReceiver, new IntentFilter("com.minonia.mct.android.ui.upload_dc_records_completed"));
        }
        else {
            log.debug(logTag, "Stopping the launcher Service");
            // Notify that the transfer has completed
            Intent intent = new Intent("com.minonia.mct.android.ui.transfer_complete");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Acts only in p2p mode. On a new thread it waits the given milliseconds, stops the OTG
     * transfer when on the cable, tells the service the user finished, and then runs
     * notifyTransferComplete. A null service interface ends it without completing, and a remote
     * failure is only logged. startTransferThread passes 100 and the progress receiver passes 0.
     */
    protected final void sendUserFinished(final int milliseconds)
    {
          if (transferMode.contentEquals("p2p")) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (milliseconds > 0) {
                            Thread.sleep(milliseconds);
                        }

                        if (serviceInterface == null) {
                            return;
                        }

                        try {
                            log.debug(logTag, "Sending userFinished");
                            if(isOtgActive()){
                                OTGManager mOTGManager = OTGManager.initialize(application.getApplicationContext(), log, null);
                                System.out.println("S&T 23842384 from mctHeadlessHelperRoot is OTGMODEACTIVE...");
                                mOTGManager.stopTransfer();
                            }
                            log.debug(logTag, "Sending userFinished");
                            serviceInterface.sendUserFinished();
                            notifyTransferComplete();

                        } catch (RemoteException e) {
                            log.debug(logTag, "Error mServiceInterface.userFinished()", e);
                        }
                    } catch (InterruptedException e) {
                        log.debug(logTag, "Error mServiceInterface.userFinished()", e);
                    }

                }
            }).start();
        }
    }
    /**
     * Releases the resources.
     */
    public final void releaseResources() {

        // Tears down in this order: the OTG listener, the library threads and responder folders
        // (skipped when the package name contains "r2g"), every receiver, then the service
        // binding. If unbindService throws, the finally block still clears the connection and
        // interface before returning.
        log.debug(logTag, "doOTGUnSubscribe : " + otgSubscribed);
        if (otgSubscribed) {
            otgSubscribed = false;
            OTGManager.initialize(context, log, null).removeListener(otgListener);
            otgListener = null;
            log.debug(logTag, "doOTGUnSubscribe removeListener un-subscribed: ");
        }
        String packageName = context.getPackageName();
        if (packageName == null || !packageName.contains("r2g")) {
            Mct.getInstance().stopThreads();
            OTGManager.removeSourceResponderFolders();
        }
        log.debug(logTag, "Unregistering Receivers");
        if (commandReceiver != null)
        {
            application.getApplicationContext().unregisterReceiver(commandReceiver);
            commandReceiver = null;
        }

        if (transferCompleteReceiver != null)
        {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(transferCompleteReceiver);
            transferCompleteReceiver = null;
        }

        if (secondaryReceiver != null)
        {
            application.getApplicationContext().unregisterReceiver(secondaryReceiver);
            secondaryReceiver = null;

        }

        if (progressReceiver != null)
        {
            application.getApplicationContext().unregisterReceiver(progressReceiver);
            progressReceiver = null;
        }
        
        if(dcUploadReceiver != null)
        {
        	LocalBroadcastManager.getInstance(context).unregisterReceiver(dcUploadReceiver);
        	dcUploadReceiver = null;
        }
        log.debug(logTag, "Unbinding from mobileContentTransfer Service");
        if (serviceConnection != null)
        {
            try
            {
                context.unbindService(serviceConnection);
            }catch (Exception ex)
            {
                return;
            }
            finally {

                serviceConnection = null;
                serviceInterface = null;
            }

        }
    }

    /**
     * Sends the cancel on a new thread, then blocks the caller, polling every 500 ms until
     * isTransferRunning is false. That check returns false when the interface is null or the call
     * fails, which also ends the wait.
     */
    protected final void cancelTransfer() {

        log.debug(logTag, "cancelTransfer::");

        new Thread(new Runnable() {
            @Override
            public void run() {

                try
                {
                    if (serviceInterface != null)
                    {
                        log.debug(logTag, "Sending cancelTransfer (1)");
                        serviceInterface.cancelTransfer();
                    }

                }
                catch (RemoteException e) {

                    log.debug(logTag, "Exception in cancelTransfer");
                }
            }
        }).start();

        boolean running = isTransferRunning();
        while(running)
        {
            try {
                Thread.sleep(500);
                running = isTransferRunning();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same wait as cancelTransfer, but pauses the service instead of cancelling.
     */
    protected final void stopTransfer()  {

        log.debug(logTag, "stopTransfer::");


        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    if (serviceInterface != null)
                    {

                        log.debug(logTag, "Sending stopTransfer (2)");
                        serviceInterface.pauseTransfer();
                    }

                }
                catch (RemoteException e) {

                    log.debug(logTag, "Exception in stopTransfer");
                }
            }
        }).start();
        boolean running = isTransferRunning();

        while(running)
        {
            try {
                Thread.sleep(500);
                running = isTransferRunning();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Stops a running transfer or cancels an idle one, first cancelling through the OTG manager
     * when on the cable. It then releases all resources, so this helper cannot be used afterwards
     * without creating a new one.
     */
    public final void resetCommand()
    {
        log.debug(logTag, "RESET COMMAND");
        if(isTransferRunning()){
            if(isOtgActive()){
                OTGManager mOTGManager = OTGManager.initialize(application.getApplicationContext(), log, null);
                System.out.println("S&T 23842384 from mctHeadlessHelperRoot is resetCommand if stoptransfer..."+isTransferRunning());
                mOTGManager.cancelTransfer();
            }
            stopTransfer();
        }
        else{
            if(isOtgActive()){
                OTGManager mOTGManager = OTGManager.initialize(application.getApplicationContext(), log, null);
                System.out.println("S&T 23842384 from mctHeadlessHelperRoot is resetCommand else cancelTransfer..."+isTransferRunning());
                mOTGManager.cancelTransfer();
            }
            cancelTransfer();
        }
        releaseResources();
    }

    /**
     * Returns false when there is no service interface or the remote call fails, so callers cannot
     * tell those cases from an idle service.
     */
    final boolean isTransferRunning()
    {
        boolean running = false;
        try {
            if (serviceInterface != null)
            {
                running = serviceInterface.isTransferRunning();
            }
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        return running;
    }

    /**
     * The four names the progress receiver merges into one "messages.sync" tally.
     */
    static boolean isMessagesCategory(String category){
        return "messages.sync".equals(category)
                || "sms.sync".equals(category)
                || "mms.sync".equals(category)
                || "mms.sync.attachments".equals(category);
    }

    /**
     * Empty MtpClient.Listener callbacks; this helper has no buttons to change.
     */
    @Override
    public final void enableButtons() {

    }

    @Override
    public final void disableButtons() {

    }

    @Override
    public final void onDeviceAdded(final UsbDevice device, MtpDevice mtpDevice)
    {
        // Adding a device only logs; pairOtg is what switches the OTG manager to a device.
        log.debug(logTag, "OTG deviceAdded " + device.getDeviceName());

    }

    @Override
    public final void onDeviceRemoved(UsbDevice aDevice, MtpDevice mtpDevice)
    {
        log.debug(logTag, "OTG deviceRemoved");
        // pairOtg reads this flag while it waits for the responder folder; nothing in this class
        // sets it back to false.
        otgDeviceRemoved = true;
        // Only while cable mode is still active: stops the OTG transfer, sends update 32 and runs
        // the completion path.
        if(isOtgActive()) {

            OTGManager.getInstance().stopTransfer();
            MctUpdateBroadcast.send(context, 32, "OTG source removed");

            notifyTransferComplete();
        }
    }

    /***
     * Checks if otg mode still active.
     */
    public final boolean isOtgActive()
    {
        // Cable mode follows the library's connection state; without a library instance the answer
        // is false.
        return mobileContentTransfer != null ? mobileContentTransfer.isConnected() : false;
    }

}
