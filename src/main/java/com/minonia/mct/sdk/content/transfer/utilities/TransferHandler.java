/*
 * Fetches or pushes transfer items on a background thread, reports progress to the peer and to
 * local listeners, and then prepares the device-side restore. startRestoreThread picks one of two
 * paths: with cloudFlag set it runs runTransfer, which downloads items through remoteStorage in
 * three rounds, queues local categories on restoreManager and sets a progress callback that
 * records restore state in the RESTORE_DETAILS preferences. Without cloudFlag it runs uploadItems,
 * which sends items out through remoteStorage.uploadFile and, for cloud storage, uploads summary
 * JSON files. Progress, completion and errors for each item pass through broadcastProgress, which
 * recomputes tallies, feeds wireStatistic, sends a progress Status to the client and broadcasts an
 * Intent. The worker thread and stop() share transferThread, uploading and stopRequested. Settings
 * items also apply wallpaper and volumes and record each result through updateTransferStatus.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.ZipUtils;
import com.minonia.mct.sdk.content.extraction.messages.MctMessagesUtil;
import com.minonia.mct.sdk.content.restore.RestoreCategoryInfo;
import com.minonia.mct.sdk.content.restore.RestoreManager;
import com.minonia.mct.sdk.content.transfer.TransferConstants;
import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.mct.sdk.content.transfer.db.ItemInfo;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.interfaces.TransferProgress;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;
import com.minonia.mct.sdk.transfer.PeerToPeerFile;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.mct.sdk.transfer.cache.TransferCache;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.Client;
import com.minonia.p2p.callbacks.IMessageCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.containers.settings.WallPapers;
import com.minonia.p2p.containers.settings.Wallpaper;
import com.minonia.p2p.containers.settings.Wifi;
import com.minonia.p2p.containers.settings.Wifis;
import com.minonia.p2p.helpers.JSONHelper;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.WireStatistic;
import com.minonia.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

/**
 * One handler runs one transfer at a time: startRestoreThread creates transferThread only when
 * none exists. A second call made while a run is active therefore does nothing.
 */
public class TransferHandler implements TransferConstants {
    /**
     * Assigned only by the download error callback, which opens the RESTORE_DETAILS file again to
     * store TRANSFER_STOP_REASON.
     */
    public SharedPreferences prefs;
    /**
     * Polled after each item by the loops in runTransfer and uploadItems, which both reset it to
     * false when they begin. stop() resets it again once the join returns.
     */
    boolean stopRequested;
    final Context context;
    final Log log;
    final Client client;
    final RemoteStorageManager remoteStorage;
    private final MctMessagesUtil messagesUtil;
    private final String progressAction;
    private final int transferType;
    /**
     * Created and connected by runTransfer and released by disconnectScanner. transferItem scans
     * files only while this connection reports isConnected.
     */
    MediaScannerConnection mediaScanner;
    DB db;
    Thread transferThread;
    /**
     * This field and lastBytesTransferred hold the snapshot from the previous broadcastProgress
     * call. A zero time means no sample has been taken yet, so the first broadcast only sets a
     * baseline.
     */
    long lastTransferTime;
    long lastBytesTransferred;
    /**
     * Duration of the last uploadItems or runTransfer run, measured from the moment its db opens
     * until its item loops finish.
     */
    long elapsedMillis;
    WireStatistic wireStatistic = new WireStatistic();
    /**
     * Static, so every handler in the process shares it, and nothing in this class lowers it. Each
     * non-HTTP error raises it by 5 before adding it to the item's error count: the first such
     * error adds 5, the second adds 10 and the third adds 15.
     */
    private static int errorBackoff = 0;
    private final boolean cloudFlag;
    final RestoreManager restoreManager;
    final DefaultMessagingAppUtils messagingAppUtils;
    private final TransferCache transferCache;
    private final RestoreCancelHandler cancelHandler;
    /**
     * volatile because isRunning reads it from other threads while the worker sets and clears it.
     */
    volatile boolean uploading = false;
    /**
     * When non-null, uploadItems serialises it to JSON and uploads it, but only for cloud storage.
     */
    DataCollection dataCollection = null;
    private boolean wifiForgetRequested = false;
    /**
     * Starts at 2 and is decremented by every callback from createCallback, which sendComplete and
     * sendUserFinishedMessage use. afterTransferRun runs from whichever reply brings it to zero.
     * Nothing here resets it, so later replies take it below zero and do not trigger that call
     * again.
     */
    AtomicInteger pendingCallbacks = new AtomicInteger(2);
    SharedPreferences.Editor editor;
    private final String PREFS_NAME = "RESTORE_DETAILS";
    public static boolean restoreStarted = false;
    private String placeholder = "STH";
    /**
     * Editor over RESTORE_DETAILS that all restore progress callbacks share. Each callback calls
     * commit right after writing, so every value is written synchronously before the callback
     * returns.
     */
    final SharedPreferences.Editor restoreEditor;
    private final SharedPreferences restorePrefs;
    String packageName;
    /**
     * Counts applied settings: the wallpaper, each volume and the ringer mode. restoreSettings
     * records a failure when it is still zero. It is an instance field, so a count from an earlier
     * settings item carries over to the next one.
     */
    int successCount = 0;

    /**
     * When false, a run that was stopped skips the restore setup at the end of runTransfer.
     */
    boolean restoreOnCancel = true;

    /**
     * Builds the RestoreManager with importDirectory and a fresh cancel handler, and opens the
     * RESTORE_DETAILS preferences that the restore callbacks write to.
     */
    public TransferHandler(Context context, Log log, Client client, RemoteStorageManager rsm,
                           MctMessagesUtil messagesUtil, String progressAction, String importDirectory, int type, boolean cloudFlag) {

        this.context = context;
        this.log = log;
        this.client = client;
        this.progressAction = progressAction;
        this.transferType = type;
        this.remoteStorage = rsm;
        this.messagesUtil = messagesUtil;
        // Process-wide cache, which transferItem uses only for cloud storage to obtain the source
        // file.
        this.transferCache = TransferCache.getInstance();
        this.cloudFlag = cloudFlag;
        //Passing CancelHandler..
        this.cancelHandler = new RestoreCancelHandler();
        // restoreManager asks this handler whether to cancel, and its flag starts false.
        this.restoreManager = new RestoreManager(context, log, this.messagesUtil, importDirectory, cancelHandler);
        //Get Client packageName
        this.packageName = this.context.getPackageName();

        this.messagingAppUtils = new DefaultMessagingAppUtils(context, log, context.getPackageManager());
        this.restorePrefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.restoreEditor = restorePrefs.edit();
        this.log.debug("TransferHandler", "client app is: ", packageName);
    }

    /**
     * Returns the raw base path. isCloud compares this same value with "cloud".
     */
    public final String getStorageType() {
        return this.remoteStorage.getBasePath();
    }

    public final boolean isRunning() {
        return uploading;
    }

    /**
     * Replaces the running statistic. Later broadcastProgress calls add their samples to the new
     * object, and the remaining-time estimates sent to the peer use only its data.
     */
    public final void setWireStatistic(WireStatistic wstats) {
        this.wireStatistic = wstats;
        log.debug("TransferHandler", "set new Wirestatistic: speed=%d bytes/sec", this.wireStatistic.getBytesPerSecond());
    }

    /**
     * Clears uploading, sets stopRequested and then waits for the worker. The worker checks the
     * flag only between items, so the join returns after the current item and any remaining round
     * ends. If the join is interrupted, stopRequested stays true and transferThread is left set.
     */
    public final void stop() {
        this.uploading = false;

        // Remote storage is closed on its own thread, so the caller goes straight on to set the
        // flag and join even if close blocks.
        new Thread(new Runnable() {
            public void run() {
                remoteStorage.close();
            }
        }).start();

        stopRequested = true;

        // Make sure to join the thread.
        if (transferThread != null) {
            try {
                // A join on a worker that already finished returns at once. The worker's finally
                // also sets transferThread to null.
                transferThread.join();
                stopRequested = false;
                transferThread = null;
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Sends on a new thread so the caller does not wait out the 10-second send timeout. The reply
     * counts toward pendingCallbacks.
     */
    public final void sendUserFinished() {
        if (this.client != null) {
            new Thread(new Runnable() {
                public void run() {
                    sendUserFinishedMessage();
                }

            }).start();
        }
    }

    private void sendUserFinishedMessage() {
        if (client != null) {
            // Uses createCallback, so this reply is one of the two that pendingCallbacks waits for
            // before calling afterTransferRun.
            client.sendStatus(new Status(Status.Statuses.userFinished), 10000, createCallback());
        }
    }

    /**
     * Stores the wifi-forget choice that afterTransferRun reads later, then starts a worker only
     * when none is running. Both paths set uploading while they work and clear uploading and
     * transferThread in finally, so isRunning turns false and a new run can start.
     */
    public final void startRestoreThread(boolean wifiForgetRequested) {
        this.wifiForgetRequested = wifiForgetRequested;
        if (cloudFlag) {
            if (transferThread == null) {
                transferThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            uploading = true;
                            if (client != null) {
                                // The started status uses the ignoring callback, so its reply does
                                // not count toward pendingCallbacks.
                                client.sendStatus(new Status(Status.Statuses.started), 10000, createIgnoringCallback());
                            }
                            runTransfer();
                            // user.finished is sent here only when the run was not stopped and the
                            // storage base path is "cloud".
                            if (client != null && !stopRequested && isCloud()) {
                                log.debug("TransferHandler", "just sent complete and isCloud() - about to send user.finished...");
                                sendUserFinishedMessage();
                            }
                        } finally {
                            // runTransfer already disconnects the scanner at its end, and
                            // disconnectScanner is a no-op once the field is null, so calling it
                            // again here is harmless. It matters when runTransfer throws before
                            // reaching its own call.
                            disconnectScanner();
                            uploading = false;
                            transferThread = null;
                            // For cloud storage afterTransferRun is also called directly here,
                            // without waiting for the status replies.
                            if (isCloud()) {
                                afterTransferRun();
                            }
                        }
                    }

                });
                transferThread.start();
            }
        } else {

            if (transferThread == null) {
                transferThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            uploading = true;
                            // Any exception is logged and ends the run. db is still closed inside
                            // uploadItems.
                            uploadItems();
                        } catch (Exception e) {
                            log.error("TransferHandler", "upload(): ", e, new Object[0]);
                        } finally {
                            uploading = false;
                            transferThread = null;
                            // On this path it runs in every case, whether or not the upload
                            // succeeded.
                            afterTransferRun();
                        }
                    }

                });
                transferThread.start();
            }
        }
    }

    /**
     * Opens a new db and first sends the items marked pending, then takes items from
     * db.getNextItem until it returns null or a stop is requested. sendComplete runs only when the
     * loop reaches the null item, so a stopped run sends no complete status. For cloud storage it
     * then writes up to three cache files, uploads each and deletes it. db is closed in finally
     * even when an upload throws.
     */
    private void uploadItems() throws RemoteStorageManager.RemoteStorageManagerException, IOException,
            JSONException {
        // Lets exactly one progress broadcast go out before the first item's upload, so listeners
        // get the tallies before any bytes move.
        boolean firstOne = true;
        File jsonObjs = null;
        File dataCollectionFile = null;
        File purgeTracking = null;

        long start = System.currentTimeMillis();
        this.db = new DB(this.context);

        try {
            stopRequested = false;
            // Check for any items marked as 'pending'
            final Map<String, Item> pending = db.getItemsByStatus("pending");
            if (!pending.isEmpty()) {
                for (Map.Entry<String, Item> entry : pending.entrySet()) {
                    final String itemCategory = entry.getKey();
                    final Item item = entry.getValue();
                    ItemInfo itemInfo = new ItemInfo(item, itemCategory);
                    if (firstOne) {
                        firstOne = false;
                        broadcastProgress(itemInfo);
                    }
                    downloadItem(itemInfo);
                }
            }

            // sendComplete comes before the exit check, so the pass that finds no item both sends
            // complete and leaves the loop.
            while (true) {
                ItemInfo itemInfo = db.getNextItem();
                if (itemInfo == null) {
                    sendComplete();
                } else {
                    if (firstOne) {
                        firstOne = false;
                        broadcastProgress(itemInfo);
                    }
                    downloadItem(itemInfo);
                }
                if (stopRequested || itemInfo == null) {
                    break;
                }
            }
            elapsedMillis = System.currentTimeMillis() - start;

            // The summary files go up only when the storage base path is "cloud".
            if (isCloud()) {

                if (dataCollection == null) {
                    log.debug("TransferHandler", "DataCollection is null)");
                } else {
                    FileOutputStream fos3 = null;
                    try {
                        dataCollectionFile = new File(context.getCacheDir(), RemoteStorageManager.DATA_COLLECTION_FILE);
                        String dc = dataCollection.toJson().toString();
                        fos3 = new FileOutputStream(dataCollectionFile);
                        fos3.write(dc.getBytes());
                        // Every callback ignores its outcome, so an error reported through onError
                        // does not stop the next summary upload. An exception thrown by uploadFile
                        // still propagates after finally deletes the file.
                        remoteStorage.uploadFile(new com.minonia.mct.sdk.transfer.File(dataCollectionFile.getAbsolutePath()), new RemoteStorageManager.TransferCallback() {
                            @Override
                            public void onProgress(ProgressInfo info) {

                            }

                            @Override
                            public void onError(Exception ex) {

                            }

                            @Override
                            public void onComplete() {
                            }

                            @Override
                            public void onSettingsReceived(Settings settings) {
                                // No one cares at this point
                            }
                        });
                    } finally {
                        if (null != fos3) {
                            try {
                                fos3.close();
                            } catch (Exception e) {
                            }
                        }

                        // The temporary file is deleted whether or not the upload succeeded.
                        if (dataCollectionFile != null)
                            dataCollectionFile.delete();
                    }
                }

                FileOutputStream fos = null;
                try {
                    jsonObjs = new File(context.getCacheDir(), RemoteStorageManager.TRANSFERRED_ITEMS_FILE);

                    // Collects the items with status "transferred", passing null as the first
                    // argument, and serialises them with JSONHelper.
                    ItemCollection ic = db.getItemCollection(null, "transferred");
                    JSONHelper helper = new JSONHelper();
                    String json = helper.toJson(ic).toString();
                    fos = new FileOutputStream(jsonObjs);
                    fos.write(json.getBytes());

                    remoteStorage.uploadFile(new com.minonia.mct.sdk.transfer.File(jsonObjs.getAbsolutePath()), new RemoteStorageManager.TransferCallback() {
                        @Override
                        public void onProgress(ProgressInfo info) {

                        }

                        @Override
                        public void onError(Exception ex) {

                        }

                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onSettingsReceived(Settings settings) {
                            // No one cares at this point
                        }
                    });
                } finally {
                    if (null != fos) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                        }
                    }

                    if (jsonObjs != null)
                        jsonObjs.delete();
                }

                FileOutputStream fos2 = null;
                try {

                    purgeTracking = new File(context.getCacheDir(), RemoteStorageManager.PURGE_TRACKING_FILE);

                    // The purge tracking JSON from db follows the same pattern: write, upload,
                    // close, delete.
                    String json = db.getPurgeTracking().toString();
                    fos2 = new FileOutputStream(purgeTracking);
                    fos2.write(json.getBytes());

                    remoteStorage.uploadFile(new com.minonia.mct.sdk.transfer.File(purgeTracking.getAbsolutePath()), new RemoteStorageManager.TransferCallback() {
                        @Override
                        public void onProgress(ProgressInfo info) {
                        }

                        @Override
                        public void onError(Exception ex) {
                        }

                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onSettingsReceived(Settings settings) {
                            // No one cares at this point
                        }
                    });
                } finally {
                    if (null != fos2) {
                        try {
                            fos2.close();
                        } catch (Exception e) {
                            // IGNORE
                        }
                    }

                    if (purgeTracking != null)
                        purgeTracking.delete();
                }

            }
        } finally {
            // Runs even when an upload throws, so db is released on every exit.
            db.close();
        }
    }

    /**
     * Downloads in three rounds. Each round first handles pending items through
     * processPendingItems, then drains db.getNextItem, and db.resetCursor is called before the
     * second and third rounds. Only the third round passes retry=true, which reaches handleError
     * and db.updateItem. Afterwards it sends complete, closes db and, unless a stop came with
     * restoreOnCancel false, waits 500 ms and sets the restore progress callback. The scanner is
     * disconnected in every case.
     */
    private void runTransfer() {
        // Connect, if needed.
        if (mediaScanner == null) {
            // connect() is asynchronous, so scans of early items are skipped until the connection
            // comes up, because transferItem checks isConnected.
            mediaScanner = new MediaScannerConnection(context,
                    new MediaScannerConnection.MediaScannerConnectionClient() {
                        @Override
                        public void onMediaScannerConnected() {
                        }

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
            mediaScanner.connect();
        }

        long start = System.currentTimeMillis();
        this.db = new DB(this.context);
        stopRequested = false;

        // Process any items marked as 'pending' first
        boolean firstOne = processPendingItems(false);

        while (true) {
            ItemInfo itemInfo = db.getNextItem();
            if (itemInfo != null) {
                if (firstOne) {
                    firstOne = false;
                    broadcastProgress(itemInfo);
                }
                // The first two rounds pass retry=false to handleError.
                transferItem(itemInfo, false);
            }
            if (stopRequested || itemInfo == null) {
                break;
            }
        }

        db.resetCursor();

        // Now get any items marked as 'pending' for second time
        processPendingItems(false);

        while (true) {
            ItemInfo itemInfo = db.getNextItem();
            if (itemInfo != null) {
                transferItem(itemInfo, false);
            }
            if (stopRequested || itemInfo == null) {
                break;
            }
        }

        db.resetCursor();

        // Now get any items marked as 'pending' for third time
        processPendingItems(true);

        while (true) {
            ItemInfo itemInfo = db.getNextItem();
            if (itemInfo != null) {
                // Only this last round marks failures with retry=true.
                transferItem(itemInfo, true);
            }
            if (stopRequested || itemInfo == null) {
                break;
            }
        }

        // Unlike uploadItems, complete is sent here even after a stop, once all three rounds are
        // over.
        sendComplete();
        db.close();
        elapsedMillis = System.currentTimeMillis() - start;

        // A stop with restoreOnCancel false skips the callback setup, but the scanner is still
        // disconnected below.
        if (stopRequested && !restoreOnCancel) {
            log.debug("TransferHandler", "Cancel Restore");
        } else {

            log.debug("TransferHandler", "ABOUT TO YIELD 500 TO UI");

            try {
                // Pauses 500 ms before configuring the restore. An interrupt simply ends the pause
                // early.
                Thread.sleep(500);
            } catch (
                    InterruptedException e
                    )

            {
            }

            // Only start the restore if the transfer wasn't cancelled
            restoreManager.setProgressCallback(new TransferProgress() {
                @Override
                public void onStart() {
                    // For client packages whose name contains "r2g", registration happens only
                    // when checkForWMessages reports none. onEnd reverses it, and onCategoryError
                    // registers again if it has been lost.
                    if (packageName != null && packageName.contains("r2g")) {
                        if (!SmsWriteOpUtil.checkForWMessages(context.getApplicationContext())) {
                            SmsWriteOpUtil.registerForWMessages(context.getApplicationContext(), true);
                        }
                    }
                    //Set Restore is running flag
                    log.debug("TransferHandler", "RestoreManager.start()");
                    restoreEditor.putString("RESTORE_INPROGRESS", "YES");
                    //Commit
                    restoreEditor.commit();

                }

                @Override
                public void onCategoryStart(String categoryName) {
                    // Each call overwrites the same key, so only the most recent category start is
                    // kept. onCategoryEnd does the same under its own key.
                    log.debug("TransferHandler", "RestoreManager.categoryStart(%s)", categoryName);

                    //Set category name
                    restoreEditor.putString("RESTORE_CATEGORY_NAME_START", categoryName);
                    restoreEditor.commit();
                }

                @Override
                public void onCategoryEnd(String categoryName) {
                    log.debug("TransferHandler", "RestoreManager.categoryEnd(%s)", categoryName);

                    //Set category name
                    restoreEditor.putString("RESTORE_CATEGORY_NAME_END", categoryName);
                    restoreEditor.commit();

                }

                @Override
                public void onProgress(String categoryName, ProgressInfo info) {
                    // Keys are built from the category name. For example, contacts.sync writes
                    // RESTORE_contacts.sync_COUNT and RESTORE_contacts.sync_TOTALCOUNT.
                    log.debug("TransferHandler", "RestoreManager.categoryProgress(%s), restored: %d, from: %d", categoryName, info.getCurrent(), info.getTotal());

                    //Set ProgressInfo
                    restoreEditor.putLong("RESTORE_" + categoryName + "_COUNT", info.getCurrent());
                    restoreEditor.putLong("RESTORE_" + categoryName + "_TOTALCOUNT", info.getTotal());

                    restoreEditor.commit();
                }

                @Override
                public void onError(Exception exception) {
                    log.debug("TransferHandler", "RestoreManager.error()", exception, new Object[0]);
                    // Only the text of the latest error is kept, and a later error overwrites it.
                    restoreEditor.putString("RESTORE_ERROR", exception.toString());
                    restoreEditor.commit();
                }

                @Override
                public void onCategoryError(String categoryName, Exception exception) {
                    if (packageName != null && packageName.contains("r2g")) {
                        if (!SmsWriteOpUtil.checkForWMessages(context.getApplicationContext())) {
                            SmsWriteOpUtil.registerForWMessages(context.getApplicationContext(), true);
                            log.debug("TransferHandler", "LostWrite_sms_MMS(%s),", categoryName);
                        }
                    }
                    log.debug("TransferHandler", "RestoreManager.categoryError(%s)", exception, new Object[]{categoryName});
                    // The key is spelled as written, and readers must use that exact spelling.
                    restoreEditor.putString("RESOTRE_EXCEPTION", exception.toString());
                    restoreEditor.commit();
                }

                @Override
                public void onEnd() {

                    log.debug("TransferHandler", "RestoreManager.end()");

                    // Marked NO before the registration is reversed and the default SMS app is
                    // restored, so the flag is cleared even if those later steps throw.
                    restoreEditor.putString("RESTORE_INPROGRESS", "NO");
                    //Commit
                    restoreEditor.commit();

                    if (packageName != null && packageName.contains("r2g")) {
                        if (SmsWriteOpUtil.checkForWMessages(context.getApplicationContext())) {
                            SmsWriteOpUtil.registerForWMessages(context.getApplicationContext(), false);
                        }
                    }

                    //Restore default Application as Messaging App
                    messagingAppUtils.restoreDefaultSmsApp();
                }
            });
        }
        //Disconnect the MediaScanner if its the end of Restore(Loop)
        disconnectScanner();

    }

    /**
     * Can run more than once per transfer: directly from the worker's finally and again from
     * createCallback when pendingCallbacks reaches zero. When wifi forgetting was requested, it
     * calls Mct.getInstance().cancel().
     */
    public final void afterTransferRun() {
        if (wifiForgetRequested) {
            log.debug("TransferHandler", "afterTransferThreadRun: Calling forgetCurrentWiFiNetworkIfWhiteListed");

            Mct.getInstance().cancel();

        } else {
            log.debug("TransferHandler", "afterTransferThreadRun: 'auto wifi forget' was not requested");
        }
    }

    /**
     * synchronized so that runTransfer's own call and the worker's finally do not race on the
     * field. Setting it to null after disconnect makes any later call a no-op, and exceptions from
     * disconnect are swallowed.
     */
    final synchronized void disconnectScanner() {
        try {
            if (mediaScanner != null) {
                mediaScanner.disconnect();
                mediaScanner = null;
            }
        } catch (Exception e) {
            // IGNORE
        }
    }

    /**
     * Used by uploadItems: wraps the item's path and passes it to remoteStorage.uploadFile.
     * Progress and completion broadcast progress, and completion also marks the item transferred
     * in db. A reported error and a thrown exception both go to handleError with retry=true. It
     * returns what uploadFile returned, or null after an exception.
     */
    private com.minonia.mct.sdk.transfer.File downloadItem(final ItemInfo info) {
        com.minonia.mct.sdk.transfer.File localFile = null;
        try {
            final String path = info.getItem().getPath();
            com.minonia.mct.sdk.transfer.File f = new com.minonia.mct.sdk.transfer.File(path);
            localFile = remoteStorage.uploadFile(f, new RemoteStorageManager.TransferCallback() {
                @Override
                public void onProgress(ProgressInfo progress) {
                    broadcastProgress(info);
                }

                @Override
                public void onError(Exception exception) {
                    handleError(info, exception, true);
                }

                @Override
                public void onComplete() {
                    db.markItemTransferred(info.getCategory(), info.getItem());
                    broadcastProgress(info);
                }

                @Override
                public void onSettingsReceived(Settings settings) {
                    //Don't care
                }
            });
        } catch (Exception e) {
            handleError(info, e, true);
        }
        return localFile;
    }

    /**
     * The source file depends on the mode. Cloud mode takes it from the shared transfer cache.
     * Local categories use the path on this device, with contacts.sync redirected to the contacts
     * file in the cache dir, wrapped as a PeerToPeerFile so that the item is fetched from the other
     * phone. Everything else gets a PeerToPeerFile built from the item.
     */
    private com.minonia.mct.sdk.transfer.File transferItem(final ItemInfo info, final boolean retry) {
        // Returns what remoteStorage.downloadFile returned, or null after any exception.
        // processPendingItems uses a non-null result to decide whether to queue the category for
        // restore.
        com.minonia.mct.sdk.transfer.File localFile = null;
        try {
            final Item item = info.getItem();
            final String path = item.getPath();
            com.minonia.mct.sdk.transfer.File f;
            if (isCloud()) {
                f = transferCache.getFile(remoteStorage, path);
            } else if (db.isLocalCategory(info.getCategory())) {
                // working with local item: fetched into a local file
                String realName = path;
                if ("contacts.sync".equals(info.getCategory())) {
                    realName = context.getCacheDir().getAbsolutePath() + File.separator + RemoteStorageManager.contactsFile;
                }
                f = new PeerToPeerFile(item, realName);
            } else {
                // working with local item, just need a shell
                f = new PeerToPeerFile(item, path);
            }

            localFile = remoteStorage.downloadFile(f, new RemoteStorageManager.TransferCallback() {
                @Override
                public void onProgress(ProgressInfo progress) {
                    // A progress event at completion is skipped here, and onComplete broadcasts
                    // instead: 500 of 500 bytes is dropped, while 200 of 500 stores 200 on info so
                    // broadcastProgress can add it to the tallies.
                    if (progress != null && progress.getCurrent() < progress.getTotal()) { // don't broadcast a completion as progress
                        info.setProgress(progress.getCurrent());
                        broadcastProgress(info);
                    }
                }

                @Override
                public void onError(Exception exception) {
                    handleError(info, exception, retry);
                    // A settings.sync failure is also recorded as settings_restore_failed. Any
                    // other error whose text contains "Gone" stores a stop reason in
                    // RESTORE_DETAILS.
                    if (info != null && info.getCategory().equals("settings.sync")) {
                        updateTransferStatus("settings_restore_failed");
                    } else if (exception.toString().contains("Gone")) {
                        // prefs and editor are fields, so each such error assigns them again.
                        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                        editor = prefs.edit();
                        editor.putInt("TRANSFER_STOP_REASON", 209);
                        editor.commit();
                    }

                }

                @Override
                public void onComplete() {
                    // Cleared before the item is marked transferred, so the broadcast does not add
                    // partial bytes on top of the completed item.
                    info.setProgress(0);
                    db.markItemTransferred(info.getCategory(), info.getItem());
                    broadcastProgress(info);
                }

                @Override
                public void onSettingsReceived(Settings settings) {

                    info.setProgress(0);
                    // Kept where RestoreManager reads the "wifi" category's records (screen
                    // timeout, tones, volumes).
                    db.saveSettings(settings);
                    // Only settings.sync applies the settings to the device right away. Other
                    // categories just save them.
                    if (info.getCategory().equals("settings.sync")) {
                        restoreSettings(settings);
                    }
                    db.markItemTransferred(info.getCategory(), info.getItem());
                    broadcastProgress(info);
                }
            });
            // Only a file that came back is handed to the scanner, and only once its connection is
            // up. Both branches scan the file's own path.
            if (localFile != null && localFile instanceof PeerToPeerFile) {
                PeerToPeerFile p2p = (PeerToPeerFile) localFile;
                // add with media scanner for updating android db
                if (mediaScanner != null && mediaScanner.isConnected()) {
                    mediaScanner.scanFile(p2p.getPath(), null);
                }
            } else if (localFile != null && localFile instanceof com.minonia.mct.sdk.transfer.File) {
                if (mediaScanner != null && mediaScanner.isConnected()) {
                    mediaScanner.scanFile(localFile.getPath(), null);
                }
            }
        } catch (Exception e) {
            // The item is counted as failed with the round's retry value, and null tells the
            // caller not to queue it.
            handleError(info, e, retry);
            localFile = null;
        }
        return localFile;
    }

    /**
     * Applies received settings to the device. Wallpaper and sound values are taken from the first
     * Wifi record, so nothing is applied, not even the wallpaper, unless the settings carry at
     * least one Wifi entry. Each applied value records a status and increments successCount. At
     * the end it records custom_restore_settings or settings_restore_failed based on that count.
     */
    private void restoreSettings(Settings settings) {
        try {
            if (settings != null) {
                Wifis wifis = settings.getWifis();
                WallPapers wallpapers = settings.getWallpapers();
                if (wifis != null) {
                    List<Wifi> wifiList = wifis.getWifiList();
                    if (wifiList != null && wifiList.size() > 0) {
                        Wifi wifi = wifiList.get(0);

                        try {
                            if (wallpapers != null) {

                                for (Wallpaper wallpaper : wallpapers.getWallpaperList()) {
                                    try {
                                        System.out.println("678678 from insert Wallpaper " + wallpaper);
                                        boolean rc = false;
                                        try {
                                            // Only the wallpaper named "main" is applied, and any
                                            // other entry is skipped.
                                            if (!"main".equals(wallpaper.getString("name")))
                                                continue;
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // Below Lollipop the image decodes at half width and
                                            // half height. For example, 1440x2560 pixels becomes
                                            // 720x1280.
                                            options.inSampleSize = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 1 : 2);
                                            // decodeByteArray returns null when the bytes are not
                                            // a decodable image, which leaves rc false so nothing
                                            // is recorded.
                                            Bitmap bmp = BitmapFactory.decodeByteArray(wallpaper.getBytes("pixels"), 0, wallpaper.getBytes("pixels").length, options);
                                            if (bmp != null) {
                                                WallpaperManager wpm = WallpaperManager.getInstance(context);
                                                wpm.setBitmap(bmp);
                                                rc = true;
                                            }
                                        } catch (Exception e) {
                                            System.out.println("678678 from insert Wallpaper 333");
                                            log.debug("TransferHandler", "Setting wallpaper..Failed " + e.getMessage());
                                            e.printStackTrace();

                                        }
                                        // Only a wallpaper that was actually set counts toward
                                        // successCount.
                                        if (rc) {
                                            System.out.println("678678 from insert Wallpaper222 ");
                                            updateTransferStatus("wallpaper_settings");
                                            successCount++;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                    }
                                }
                            }
                        } catch (Exception e) {
                            // wallpapers are skipped, sound settings are still restored
                        }

                        AudioManager audioManager;

                        try {
                            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                            final boolean VERSION_N = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
                            // Ring volume is restored only below Android N and when isAttCarrier
                            // is true. Notification, system and media volumes are always restored,
                            // each percentage scaled by computeVolume to the stream's maximum.
                            if (!VERSION_N && isAttCarrier())
                                this.restoreVolume(AudioManager.STREAM_RING, this.computeVolume(wifi.getInt("ringvolume"), audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)), 0);
                            this.restoreVolume(AudioManager.STREAM_NOTIFICATION, this.computeVolume(wifi.getInt("notifcationvolume"), audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)), 0);
                            this.restoreVolume(AudioManager.STREAM_SYSTEM, this.computeVolume(wifi.getInt("systemvolume"), audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM)), 0);
                            this.restoreVolume(AudioManager.STREAM_MUSIC, this.computeVolume(wifi.getInt("mediavolume"), audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);

                            // The ringer mode is applied only when isAttCarrier is true and the
                            // device is below Android N.
                            if (isAttCarrier()) {
                                int ringerMode = wifi.getInt("ringmode");
                                if (!VERSION_N) {
                                    try {
                                        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                                        audioManager.setRingerMode(ringerMode);
                                        // Maps the mode to a status key. Any value other than
                                        // normal, silent or vibrate records "Ringer_mode".
                                        String key = (ringerMode == AudioManager.RINGER_MODE_NORMAL) ?
                                                "sound_profile_on" : (ringerMode == AudioManager.RINGER_MODE_SILENT) ?
                                                "sound_profile_mute" : (ringerMode == AudioManager.RINGER_MODE_VIBRATE) ?
                                                "sound_profile_vibrate" : "Ringer_mode";
                                        updateTransferStatus(key);
                                        successCount++;
                                    } catch (Exception e) {
                                        log.debug("TransferHandler", "Exception while restoring RingerMode : " + e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // For r2g clients, appends "Settings" to the static
                            // RestoreManager.summary and posts it as a notification with an empty
                            // intent. The fixed id means later posts with that id replace this
                            // one.
                            if (packageName != null && packageName.contains("r2g")) {
                                // Append to the restore summary
                                RestoreManager.summary += "Settings";
                                String progressStatus = RestoreManager.summary;
                                //Restore Started
                                restoreStarted = true;
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                                builder.setContentTitle(context.getString(R.string.restore_notification_title))
                                        .setContentText(progressStatus)
                                        .setProgress(0, 0, false)
                                        .setPriority(Notification.PRIORITY_MAX)
                                        .setSmallIcon(R.drawable.notification_icon);
                                Intent myIntent = new Intent();
                                PendingIntent pending = PendingIntent.getActivity(context, 0,
                                        myIntent,
                                        4194304);
                                // Add as notification
                                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                Notification note = builder.build();
                                note.contentIntent = pending;
                                manager.notify(23763, note);
                            }

                        } catch (Exception e) {
                            log.debug("Sound Settings Exception", "restoring RinggerMode" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            }

            // When isAttCarrier is true, no summary success status is written, only the per-value
            // ones.
            if (successCount > 0 && !isAttCarrier()) {
                updateTransferStatus("custom_restore_settings");
            }
            // Also runs when settings is null, so a null settings object is recorded as a failure
            // unless successCount is already positive from an earlier item.
            if (successCount <= 0) {
                updateTransferStatus("settings_restore_failed");
            }
        } catch (Exception e) {
            log.debug("TransferHandler", "Exception while restoring settings : " + e.getMessage());
            e.printStackTrace();
        }


    }

    /**
     * Transfers each pending item and returns true when none was handled. An mms.sync item pulls
     * in the mms.sync.attachments item right after it and unzips that into an mms.sync.attachments
     * folder beside the zip, whose path goes to restoreManager with mms.sync. A category is queued
     * for restore only when db.isLocalCategory accepts it and its transfer returned a file.
     */
    final boolean processPendingItems(boolean retry) {
        // Check for any items marked as 'pending'
        final Map<String, Item> pending = db.getItemsByStatus("pending");
        boolean firstOne = true;
        if (!pending.isEmpty()) {
            for (Map.Entry<String, Item> entry : pending.entrySet()) {
                final String itemCategory = entry.getKey();
                // Skipped here because they are fetched right after their mms.sync item below.
                // Otherwise they would be fetched twice.
                if ("mms.sync.attachments".equals(itemCategory)) {
                    // attachments are transferred together with mms.sync
                    continue;
                }
                final Item item = entry.getValue();
                ItemInfo itemInfo = new ItemInfo(item, itemCategory);
                if (firstOne) {
                    firstOne = false;
                    broadcastProgress(itemInfo);
                }
                com.minonia.mct.sdk.transfer.File rf = transferItem(itemInfo, retry);
                String attPath = null;
                if (rf != null && "mms.sync".equals(itemInfo.getCategory())) {
                    Item attsItem = db.getItemByName("mms.sync.attachments");
                    ItemInfo attsInfo = new ItemInfo(attsItem, "mms.sync.attachments");
                    // getItemByName can find nothing, and then the attachments are skipped.
                    if (attsInfo.getItem() != null) {
                        com.minonia.mct.sdk.transfer.File attZip = transferItem(attsInfo, retry);
                        if (attZip != null) {
                            try {
                                File zip = new File(attZip.getPath());
                                File attFolder = new File(zip.getParent(), "mms.sync.attachments");
                                // A failed unzip leaves attPath null, so mms.sync is queued
                                // without attachments.
                                ZipUtils.unzip(zip, attFolder);
                                attPath = attFolder.getAbsolutePath();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
                if (rf != null && db.isLocalCategory(itemInfo.getCategory())) {
                    restoreManager.addCategory(new RestoreCategoryInfo(itemCategory, rf.getPath(), attPath));
                }
            }
        }
        return firstOne;
    }

    /**
     * Builds a progress snapshot from db.getTallies(), adding the item's in-flight bytes first and
     * removing them at the end. This keeps the partial bytes out of the stored tally. The snapshot
     * goes to the peer as a Status and to local listeners as an Intent.
     */
    private void broadcastProgress(ItemInfo info) {
        AllTransferableCategories tally = db.getTallies();
        String itemName = info.getCategory();
        tally.adjustTransferred(info.getProgress());

        // When the peer reports capability version 1, sms.sync, mms.sync and mms.sync.attachments
        // are reported as a single messages.sync category, and the item name is mapped the same
        // way.
        final boolean theNewWay = remoteStorage.getCapabilities() != null
                && remoteStorage.getCapabilities().getVersion(remoteStorage.getPeerId()) == 1;
        final String progressName = theNewWay && (itemName.equals("sms.sync")
                || itemName.equals("mms.sync")
                || itemName.equals("mms.sync.attachments"))
                ? "messages.sync" : itemName;

        ItemCategory messagesCategory = new ItemCategory("messages.sync", 0, 0, 0, 0, 0);

        List<ItemCategory> categories = new ArrayList<ItemCategory>();
        for (int i = 0; i < tally.size(); i++) {
            TransferableCategory category = tally.get(i);
            if (theNewWay && (category.getName().equals("sms.sync")
                    || category.getName().equals("mms.sync")
                    || category.getName().equals("mms.sync.attachments"))) {
                // Sums each message category into the running total. For example, sms.sync with 10
                // files (4 done) and mms.sync with 5 files (1 done) give messages.sync 15 files
                // and 5 done. Completed bytes are each size minus its remaining bytes, summed.
                messagesCategory = new ItemCategory(
                        "messages.sync",
                        category.getCount() + messagesCategory.getTotalFiles(),
                        category.getTransferredFiles() + messagesCategory.getCompletedFiles(),
                        0,
                        category.getSizeInBytes() + messagesCategory.getTotalBytes(),
                        category.getSizeInBytes() - category.getRemaining() + messagesCategory.getCompletedBytes());
            } else {
                categories.add(new ItemCategory(
                        category.getName(),
                        category.getCount(),
                        category.getTransferredFiles(),
                        0,
                        category.getSizeInBytes(),
                        category.getSizeInBytes() - category.getRemaining()
                ));
            }
        }
        // Added only once at least one message file is done, and it reports one fewer completed
        // file than counted, so with 5 done the peer sees 4.
        if (theNewWay && messagesCategory.getCompletedFiles() > 0) {
            categories.add(new ItemCategory(
                    "messages.sync",
                    messagesCategory.getTotalFiles(),
                    messagesCategory.getCompletedFiles() - 1,
                    0,
                    messagesCategory.getTotalBytes(),
                    messagesCategory.getCompletedBytes()));
        }
        final ItemCategory[] categoryArray = categories.toArray(new ItemCategory[categories.size()]);
        final AllTransferableCategories allCategories = tally;

        // Update WireStatistics
        if (tally != null) {
            // The first call only sets a baseline. Each later call adds the time and byte change
            // since the previous call, for example a sample of 2000 ms and 1,000,000 bytes.
            if (lastTransferTime > 0) {
                long transferTimeSpan = System.currentTimeMillis() - lastTransferTime;
                long lastTransferBytes = tally.getBytesTransferred() - lastBytesTransferred;
                this.wireStatistic.add(transferTimeSpan, lastTransferBytes);
                log.debug("TransferHandler", "added new Wirestatistic: speed=%d bytes/sec", this.wireStatistic.getBytesPerSecond());
            }
            this.lastTransferTime = System.currentTimeMillis();
            this.lastBytesTransferred = tally.getBytesTransferred();

            // Broadcast stats
            if (this.client != null) {
                // Sent on its own thread with a 10-second timeout and the ignoring callback, so
                // the worker does not wait on the peer. The Status includes the remaining-time
                // estimate from wireStatistic.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            client.sendStatus(new Status(
                                    "progress",
                                    categoryArray,
                                    progressName,
                                    wireStatistic.calculateMilliseconds(allCategories.getBytesRemaining())),
                                    10000, createIgnoringCallback());
                        } catch (P2PException ignored) {
                            // Nothing really to do here
                        }
                    }
                }).start();
            }
        }

        // Local listeners registered for progressAction receive the statistic, the tallies, the
        // category name and the item's error count.
        Bundle b = new Bundle();
        b.putSerializable("wireStatistic", this.wireStatistic);
        b.putSerializable("tallies", tally);
        b.putString("item_category_name", itemName);
        b.putInt("item_error_count", info.getItem().getErrorCount());
        Intent progress = new Intent(progressAction);
        progress.putExtra("progress", b);
        context.sendBroadcast(progress);

        // Reverses the earlier adjustment, so the same partial bytes are not counted again on the
        // next broadcast.
        tally.adjustTransferred(0 - info.getProgress());
    }

    /**
     * Uses createCallback, so its reply is one of the two replies that pendingCallbacks waits for.
     */
    final void sendComplete() {
        log.debug("TransferHandler", "Done downloading content, may send status.complete");
        if (client != null) {
            client.sendStatus(new Status(
                    Status.Statuses.complete),
                    10000,
                    createCallback());
        }
    }

    /**
     * Adjusts the item's error count by cause: an HTTP Gone response resets it to 0, any other
     * P2PHttpException adds 1, and any other exception adds the growing errorBackoff. For example,
     * a count of 2 after an HTTP 500 becomes 3. The item is then saved with retry and a progress
     * broadcast is sent, even when exception is null.
     */
    private void handleError(ItemInfo info, Exception exception, boolean retry) {
        final Item item = info.getItem();
        if (exception != null) {
            log.error("TransferHandler", "broadcastError(): item=%s", exception,
                    item.toString());
            boolean p2pException = exception instanceof P2PHttpException;
            boolean isLastZero = p2pException && ((P2PHttpException) exception).getResponseCode() == HttpStatus.GONE.getRequestStatus();
            if (isLastZero) {
                item.setErrorCount(0);

            } else if (p2pException) {
                item.setErrorCount(item.getErrorCount() + 1);
            } else {
                errorBackoff = errorBackoff + 5;
                item.setErrorCount(item.getErrorCount() + errorBackoff);
            }
            log.warn("TransferHandler", "P2PHttpException/Gone=%b/%b, item.errorCount=%d",
                    p2pException, isLastZero, item.getErrorCount());
        }
        db.updateItem(info.getCategory(), item, retry);
        broadcastProgress(info);
    }

    /**
     * Based on the storage base path, independent of the cloudFlag that isCloudMode returns, so
     * the two can differ.
     */
    final boolean isCloud() {
        return "cloud".equals(remoteStorage.getBasePath());
    }

    public final boolean isCloudMode() {
        return cloudFlag;
    }

    /**
     * success, unauthorized and error all count the same, so afterTransferRun fires after the
     * second reply of any kind.
     */
    final IMessageCallback createCallback() {
        return new IMessageCallback() {
            @Override
            public void success() {
                onCallbackDone();
            }

            @Override
            public void unauthorized() {
                onCallbackDone();
            }

            @Override
            public void error(P2PException exception) {
                onCallbackDone();
            }

            private void onCallbackDone() {
                if (pendingCallbacks.decrementAndGet() == 0) {
                    afterTransferRun();
                }
            }
        };
    }

    // Callback whose results are ignored
    private IMessageCallback createIgnoringCallback() {
        return new IMessageCallback() {
            @Override
            public void success() {
                // ignore
            }

            @Override
            public void unauthorized() {
                // ignore
            }

            @Override
            public void error(P2PException exception) {
                // ignore
            }
        };
    }


    /**
     * Passed straight through to restoreManager.setVcardRestore.
     */
    public final void setCompatibilityMode(boolean b) {
        this.restoreManager.setVcardRestore(b);
    }

    /**
     * The level is passed unchanged to restoreManager.setTotalCount.
     */
    public final void setTargetOsCode(int level) {
        restoreManager.setTotalCount(level);
    }


    public final void setResumeEnabled(boolean onCancel) {
        log.debug("TransferHandler", "Set Restore On Cancel:" + onCancel);
        // Read only at the end of runTransfer, so changing it mid-run still takes effect for that
        // run.
        restoreOnCancel = onCancel;
    }


    /**
     * Records a settings result as a transferred item in a separate db instance, which is closed
     * in finally. When isAttCarrier is true, or for the two summary keys, settings_restore_failed
     * goes through insertFailedItem and other keys through insertSettingsItem. Otherwise
     * insertItem is used. Every key except the failure key is then marked transferred, with the
     * key serving as both category and item name.
     */
    private void updateTransferStatus(String key) {
        DB vCardDb = new DB(context);
        try {
        Item item = new Item(key, "", "transferred", 1, 1);
        item.setErrorCount(0);
        log.debug("TransferHandler", "Update Transfer Status " + key);
        if (isAttCarrier() || key.equals("custom_restore_settings")
                || key.equals("settings_restore_failed")) {
            if (key.equals("settings_restore_failed"))
                vCardDb.insertFailedItem(key, item);
            else {
                vCardDb.insertSettingsItem(key, item);
                vCardDb.markItemTransferred(item.getName(), item);
            }
        } else {
            vCardDb.insertItem(key, item);
            vCardDb.markItemTransferred(item.getName(), item);
        }
        } finally {
            vCardDb.close();
        }
    }

    /**
     * Returns true when the network operator name is empty or equals "att" in any letter case. A
     * device with no operator name therefore takes the same branches.
     */
    static boolean isAttCarrier() {
        String networkOprName = MctUtils.getNetworkOperatorName();
        if (networkOprName.isEmpty())
            return true;
        else if (networkOprName.equalsIgnoreCase("att"))
            return true;
        else
            return false;
    }

    /**
     * Sets the volume, then records a status key chosen from the stream constant. For example,
     * STREAM_NOTIFICATION (5) records notification_volume, and an unknown stream records
     * Invalid_Key. If setting the volume throws, neither the status nor the count is updated.
     */
    private void restoreVolume(int stream, int volume, int flag) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(stream, volume, flag);
            String key = null;
            switch (stream) {
                case 0:
                    key = "voice_call_volume";
                    break;
                case 1:
                    key = "system_volume";
                    break;
                case 3:
                    key = "media_volume";
                    break;
                case 4:
                    key = "alarm_volume";
                    break;
                case 5:
                    key = "notification_volume";
                    break;
                case 2:
                    key = "ring_volume";
                    break;
                default:
                    key = "Invalid_Key";
                    break;
            }
            updateTransferStatus(key);
            successCount++;
        } catch (Exception e) {
            log.debug("TransferHandler", "Exception while restoring sound settings : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Scales a percentage to the stream's range with integer division, rounding down, but never to
     * 0 for a positive percentage. For example, 50% of 15 gives 7, 5% of 7 gives 0, which is
     * raised to 1, and 0% stays 0.
     */
    private int computeVolume(int volumePercentage, int streamMaxValue) {
        int percentValue = (int) (volumePercentage * streamMaxValue) / 100;
        if (percentValue <= 0 && volumePercentage > 0)
            percentValue = 1;

        log.debug("TransferHandler", "Volume Level = " + volumePercentage +
                " : streamMaxValue = " + streamMaxValue +
                " : Percent Value = " + percentValue);
        return percentValue;
    }

    /**
     * Handed to RestoreManager at construction. cancelled starts false and is set nowhere else, so
     * isCancelled always returns false.
     */
    @SuppressWarnings("unused")
    private class RestoreCancelHandler implements MctMessagesUtil.CancelHandler {
        private boolean cancelled;

        private RestoreCancelHandler() {
            this.cancelled = false;
        }

        @Override
        public final boolean isCancelled() {
            return this.cancelled;
        }
    }
}
