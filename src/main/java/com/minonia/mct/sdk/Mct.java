/*
 * Acts as the single process-wide entry point of a content-transfer SDK on Android. initialize
 * stores the context, log and remote storage managers, opens a source-side and a target-side DB,
 * and builds the extraction engine; unless the package name contains "r2g", it also starts two OTG
 * polling threads. getItemCollection fills the source DB with an inventory, downloaded as JSON
 * through the "cloud" manager or extracted locally, then stores settings, prunes categories for
 * the target OS and sets progress to 100, while the category, item and failure queries read the
 * target DB. The threads talk to a peer through status files: each file is written with a
 * timestamp, and a missing file is taken as a request. Most other methods rely on fields that
 * initialize sets, so it must run first.
 */
package com.minonia.mct.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.minonia.mct.sdk.content.extraction.ExtractionResult;
import com.minonia.mct.sdk.content.extraction.messages.MctMessagesUtil;
import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.mct.sdk.content.transfer.db.DB_SOURCE_SIDE;
import com.minonia.mct.sdk.content.transfer.db.DB_TARGET_SIDE;
import com.minonia.mct.sdk.content.transfer.utilities.TransferService;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.engines.ExtractionEngine;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.net.wifi.AccessPoint;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.mct.sdk.transfer.UsageInfo;
import com.minonia.mct.sdk.transfer.cache.TransferCache;
import com.minonia.p2p.common.P2PJsonException;
import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.helpers.JSONHelper;
import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Mct implements MobileContentTransfer {
    /**
     * Lazily created by getInstance; the private constructor leaves every field at its default
     * until initialize runs.
     */
    private static Mct instance;
    /**
     * Percentage reported by getProgress, guarded by this object's monitor through the
     * synchronized accessors. It is written both from the extraction callback and from
     * getItemCollection.
     */
    int progress;
    Context context;
    Log log;
    /**
     * Source-side store that getItemCollection and populateSettings write the inventory and
     * settings into; setUserId("cloud") replaces it with a target-side DB.
     */
    private DB db;
    /**
     * Target-side store behind the category, item and failure queries, also handed to OTGManager
     * in initialize.
     */
    private DB targetDb;
    private Map<String, RemoteStorageManager> remoteStorageManagers;
    private TransferCache transferCache;
    private ExtractionEngine extractionEngine;
    private MctMessagesUtil messagesUtil;
    private SharedPreferences preferences;
    private OTGManager otgManager;
    private RoutersList routersList;
    private DataCollection dataCollection;
    private FeedbackScore feedbackScore;
    /**
     * Read only in initialize, where true makes sure the OTG manager exists and starts the
     * responder threads.
     */
    private boolean forceOtg = false;
    /**
     * Target OS name, set to Android's in initialize and replaced by cancelInventoryForOs.
     * getItemCollection passes it to removeCategoriesNotNeededByOs after each scan, so a target
     * once set to iOS keeps its categories pruned on later scans.
     */
    private String targetOs;
    /**
     * Intent actions the update thread starts when a start-transfer or device-linked request
     * arrives.
     */
    String transferringActivityAction = "com.minonia.p2p.otg.ACTION_SERVER_TRANSFERRING_ACTIVITY";
    String linkedActivityAction = "com.minonia.p2p.otg.ACTION_SERVER_LINKED_ACTIVITY";
    /**
     * Paths the media scanner has already reported on, so each file in the responder folder is
     * scanned once. It is created lazily by the update thread and appended to from the scan
     * callback.
     */
    ArrayList<String> scannedPaths = null;
    Thread updateThread = null;
    Thread responderThread = null;
    /**
     * Responder folder from OTGManager.createResponderFolder, which the update thread lists and
     * media-scans on each pass.
     */
    String sourceFilePath = null;
    /**
     * Sleep between responder-thread passes: 1000 ms at first, raised to 5000 ms by either thread
     * once it handles a request.
     */
    int pollIntervalMs = 1000;
    /**
     * Loop condition for both threads. It is set true just before they start and cleared by
     * stopThreads and by the update thread when it ends, which also stops the responder at its
     * next check.
     */
    volatile boolean running = false;

    private Mct() {
    }

    /**
     * Not synchronized; the first call creates the instance and later calls return the same one.
     */
    public static Mct getInstance() {
        if (instance == null) {
            instance = new Mct();
        }
        return instance;
    }

    @Override
    public final synchronized int getProgress() {
        return progress;
    }

    /**
     * Once progress reaches 100, every later value is ignored, so a finished scan keeps reporting
     * 100 until resetTransferState sets the field directly. Example: after 100, a call with 0, as
     * from reset or the next local scan, leaves it at 100.
     */
    public final synchronized void setProgress(int i) {
        if (progress == 100) {
            return;
        }

        progress = i;
    }

    /**
     * Ends the source's transfer session (the target cancelled, left or finished), so that the
     * next content scan counts its progress from 0 again.
     */
    public final synchronized void resetTransferState() {
        progress = 0;
    }

    /**
     * False when no OTG manager exists; otherwise whatever OTGManager.isDeviceAttached reports.
     */
    @Override
    public final boolean isConnected() {
        boolean isConnected = false;

        if (otgManager != null)
            isConnected = otgManager.isDeviceAttached();

        return isConnected;
    }

    /**
     * Delegates to otgManager.startScan and does nothing without an OTG manager.
     */
    @Override
    public final void disconnect() {
        if (otgManager != null)
            otgManager.startScan();
    }

    /**
     * Returns OTGManager.waitForScan's result, or false without an OTG manager.
     */
    @Override
    public final boolean isRunning() {
        boolean isRunning = false;

        if (otgManager != null)
            isRunning = otgManager.waitForScan();

        return isRunning;
    }

    @Override
    public final void initialize(Context context, Log log, Map<String, RemoteStorageManager> remoteStorageManagers,
                           FileOutputStreamFactory fileOutputStreamFactory, String str, RoutersList routersList, boolean z, boolean z2, List<String> list) {
        // Checks run in the order context, log, then manager map. An empty map is rejected with
        // IllegalArgumentException, and the map must not be null, since size() is called on it.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        } else if (log == null) {
            throw new IllegalArgumentException("log is null");
        } else if (remoteStorageManagers.size() == 0) {
            throw new IllegalArgumentException("remoteStorageManagers is null or empty");
        } else {
            this.context = context;
            this.log = log;
            this.remoteStorageManagers = remoteStorageManagers;
            // Both DBs are built before OTGManager.initialize because the target-side one is
            // passed to it.
            this.db = new DB_SOURCE_SIDE(context);
            this.targetDb = new DB_TARGET_SIDE(context);
            this.transferCache = TransferCache.getInstance();
            this.messagesUtil = new MctMessagesUtil(this.context, this.log, fileOutputStreamFactory);
            this.otgManager = OTGManager.initialize(this.context, this.log, targetDb);

            // Start the responder threads right away if the responder is allowed.
            String pkgName = this.context.getPackageName();
            // The responder threads are skipped for packages whose name contains "r2g"; a null
            // package name lets them start.
            if (pkgName == null || !pkgName.contains("r2g")) {
                this.startResponderThreads();
            }

            // Forced OTG mode: make sure the OTG manager exists and start the responder
            if (forceOtg) {
                if(otgManager == null) {
                    otgManager = OTGManager.initialize(this.context, this.log, this.targetDb);
                }
                this.startResponderThreads();
            }

            // An IOException from the engine is rethrown as IllegalArgumentException, failing
            // initialize. A SecurityException is only logged and leaves extractionEngine null; the
            // contacts getters then return their defaults, and getCategoryCount throws
            // IllegalStateException.
            try {
                extractionEngine = new ExtractionEngine(this.context, this.log, messagesUtil, str,
                        z, z2, list);
                // Takes the five listed categories out of the engine's excluded set.
                removeExcludedCategories(true);
            } catch (IOException e) {
                this.log.debug("MCTSDK", "configure", e);
                throw new IllegalArgumentException("Could not create ExtractionEngine");
            } catch (SecurityException e2) {
                this.log.debug("MCTSDK", "configure", e2);
            }
            // Preferences are set only here, after the engine, and updateTag reads them, so
            // getItemCollection must not run before initialize completes.
            preferences = context.getSharedPreferences("mctsdk", 0);
            this.routersList = routersList;
            // Defaults the target OS to Android, for which removeCategoriesNotNeededByOs removes
            // nothing.
            targetOs = SourceInfo.Os.android.toString();
        }
    }

    public final Context getContext() {
        return this.context;
    }

    public final Log getLog() {
        return log;
    }

    public final Map<String, RemoteStorageManager> getRemoteStorageManagers() {
        return remoteStorageManagers;
    }

    @Override
    public final void connectService(Context context, final MobileContentTransfer.ServiceConnectionListener serviceConnectionListener) {
        // The intent names TransferService through this.context, while the binding is made on the
        // caller's context; BIND_AUTO_CREATE creates the service if it is not running.
        context.bindService(new Intent(this.context, TransferService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Mct.this.log.debug("MCTSDK", "Connected to service ");
                // The listener receives this connection object along with the binder cast to
                // TransferServiceRemoteInterface; a binder of another type fails the cast.
                serviceConnectionListener.onServiceConnected(this, (TransferServiceRemoteInterface) iBinder);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Disconnection is only logged; the listener is not told.
                Mct.this.log.debug("MCTSDK", "Disconnected service ");
            }
        }, Context.BIND_AUTO_CREATE);
    }

    public final synchronized void startSync() {
        // Replaces the engine's enabled set with the three sync categories, given as one
        // comma-separated string.
        extractionEngine.setEnabledCategories("contacts.sync,photos.sync,videos.sync");
    }

    @Override
    public final void setUserId(String str) {
        // Only the "cloud" id switches the source DB to a target-side one; any other id leaves it
        // as it is.
        if ("cloud".equals(str)) {
            this.db = new DB_TARGET_SIDE(context);
        }
    }

    @Override
    public final ItemCollection getItemCollection(String str, final ContentProgress contentProgress) {
        ItemCollection itemCollection = null;
        // A changed storage tag, such as "p2p" saved and "cloud" passed, wipes the source DB
        // before the new inventory is saved. The first call ever stores the tag without wiping.
        if (updateTag(str)) {
            log.debug("MCTSDK", "populateInventory: remoteStorageManagerTag change detected; Wiping administration.");
            db.clear();
        }

        // The transfer cache is emptied on every call, cloud or local.
        transferCache.clear();
        if ("cloud".equals(str)) {
            try {
                // Downloads "/inventory.txt" through the cloud manager and relays progress, error
                // and completion to the caller; settings received during this download are
                // ignored.
                RemoteStorageManager remoteStorageManager = remoteStorageManagers.get("cloud");
                com.minonia.mct.sdk.transfer.File downloadFile = remoteStorageManager.downloadFile(transferCache.getFile(remoteStorageManager, "/inventory.txt"), new RemoteStorageManager.TransferCallback() {
                    @Override
                    public final void onProgress(ProgressInfo progressInfo) {
                        contentProgress.onProgress(progressInfo);
                    }

                    @Override
                    public final void onError(Exception e) {
                        contentProgress.onError(e);
                    }

                    @Override
                    public final void onComplete() {
                        contentProgress.onComplete();
                    }

                    @Override
                    public final void onSettingsReceived(Settings settings) {
                    }
                });
                // A missing download, an empty file, or any storage, JSON, I/O or parse error
                // gives a null collection, which leaves the DB untouched below.
                if (downloadFile != null) {
                    String readJsonStringFromFile = readJsonStringFromFile(downloadFile.getPath());
                    log.debug("MCTSDK", "getRemoteItemCollection: Read inventory JSON string as\n%s\n", readJsonStringFromFile);
                    if (TextUtils.isEmpty(readJsonStringFromFile)) {
                        itemCollection = null;
                    } else if (TextUtils.isEmpty(readJsonStringFromFile)) {
                        itemCollection = null;
                    } else {
                        JSONObject jsonObject = new JSONObject(readJsonStringFromFile);
                        new JSONHelper();
                        itemCollection = JSONHelper.parseItemCollection(jsonObject);
                    }
                } else {
                    itemCollection = null;
                }
            } catch (RemoteStorageManager.RemoteStorageManagerException e2) {
                this.log.debug("MCTSDK", "PopulateInventory", e2);
                itemCollection = null;
            } catch (JSONException e3) {
                this.log.debug("MCTSDK", "PopulateInventory", e3);
                itemCollection = null;
            } catch (IOException e4) {
                this.log.debug("MCTSDK", "PopulateInventory", e4);
                itemCollection = null;
            } catch (P2PJsonException e5) {
                this.log.debug("MCTSDK", "PopulateInventory", e5);
                itemCollection = null;
            }
        } else {
            // Resets the percentage before local extraction; this has no effect while a previous
            // scan's 100 stands.
            setProgress(0);
            extractionEngine.setPercentageCallback(new ExtractionEngine.PercentageCallback() {
                @Override
                public final void onPercentage(int i) {
                    // Extraction progress is capped at 99 so getProgress only reports 100 after the
                    // inventory is saved, settings are stored and categories are pruned below.
                    if (i >= 100) {
                        i = 99;
                    }
                    Mct.this.setProgress(i);
                }
            });
            // The collection is built from the engine's items and settings right after
            // startExtraction returns.
            extractionEngine.startExtraction(contentProgress);
            itemCollection = new ExtractionResult(extractionEngine.getItems(), extractionEngine.getSettings()).build();
        }

        if (itemCollection != null) {
            Item contactsItem = itemCollection.getItem("contacts.sync");
            // A contacts item with an empty path is pointed at the contacts file in the app cache
            // folder.
            if (contactsItem != null && contactsItem.getPath().length() == 0) {
                contactsItem.setPath(context.getCacheDir().getAbsolutePath() + File.separator + RemoteStorageManager.contactsFile);
            }

            db.saveItems(itemCollection);
            // Only the "p2p" tag flushes the DB right after saving.
            if ("p2p".equals(str)) {
                db.flush();
            }
        } else {
            log.debug("MCTSDK", "populateInventory: Got null inventory; Leaving all data in place.");
        }

        // Runs for a null collection too, so settings can be saved when the inventory was not.
        populateSettings(str, contentProgress);
        this.log.debug("MCTSDK", "populateInventory: Scanning Complete");
        // Prunes categories for the stored target OS; with the Android default this does nothing.
        removeCategoriesNotNeededByOs(this.targetOs);

        // Setting 100 here, after pruning, is how a local scan reaches 100, since the extraction
        // callback stops at 99.
        setProgress(100);

        try {
            // Hands the collection, serialized as JSON indented one space per level, to
            // OTGManager's get-items status. A JSONException is only printed, and the method still
            // returns the collection.
            OTGManager.writeGetItemsStatus(new JSONHelper().toJson(itemCollection).toString(1).getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Broadcast once the scan has finished, whatever its outcome.
        context.sendBroadcast(new Intent("com.minonia.p2p.ACTION_BACKWARD_COMPATIBILITY_SCANNING"));

        return itemCollection;
    }

    @Override
    public final void reset() {
        log.debug("MCTSDK", "CANCELLING INVENTORY EXTRACTION");
        // cancelExtraction is called without a null check, so reset needs a built engine.
        this.extractionEngine.cancelExtraction();
        // Clears a separate base DB opened just for this and then closes it; the source and target
        // DB fields are left as they are.
        DB db = new DB(this.context);
        db.clear();
        db.close();
        // Ignored when progress is already 100.
        setProgress(0);
    }

    /**
     * Cancels the Inventory Extraction
     */
    public final void stopInventoryExtraction() {
        this.log.debug("MCTSDK", "STOPPING INVENTORY EXTRACTION");
        this.extractionEngine.cancelExtraction();
    }

    /**
     * Uses the same source choice as getItemCollection: "/settings.txt" through the cloud manager,
     * otherwise the engine's settings. Non-null settings are saved to the source DB.
     */
    private Settings populateSettings(String str, final ContentProgress contentProgress) {
        Settings settings = null;
        // When called from getItemCollection, the tag was just stored, so this check reports no
        // change. Here a change is only logged and nothing is wiped.
        if (updateTag(str)) {
            this.log.debug("MCTSDK", "populateSettings: remoteStorageManagerTag change detected; Wiping administration.");
        }

        if ("cloud".equals(str)) {
            try {
                RemoteStorageManager remoteStorageManager = this.remoteStorageManagers.get("cloud");
                com.minonia.mct.sdk.transfer.File downloadFile = remoteStorageManager.downloadFile(transferCache.getFile(remoteStorageManager, "/settings.txt"), new RemoteStorageManager.TransferCallback() {
                    @Override
                    public final void onProgress(ProgressInfo progressInfo) {
                        contentProgress.onProgress(progressInfo);
                    }

                    @Override
                    public final void onError(Exception e) {
                        contentProgress.onError(e);
                    }

                    @Override
                    public final void onComplete() {
                        contentProgress.onComplete();
                    }

                    @Override
                    public final void onSettingsReceived(Settings settings) {
                    }
                });
                // A null download leaves settings null, and no error is logged.
                if (downloadFile != null) {
                    String readJsonStringFromFile = readJsonStringFromFile(downloadFile.getPath());
                    this.log.debug("MCTSDK", "getRemoteItemCollection: Read inventory JSON string as\n%s\n", readJsonStringFromFile);
                    if (TextUtils.isEmpty(readJsonStringFromFile)) {
                        settings = null;
                    } else if (TextUtils.isEmpty(readJsonStringFromFile)) {
                        settings = null;
                    } else {
                        settings = new Settings(new JSONObject(readJsonStringFromFile));
                    }
                }
            } catch (RemoteStorageManager.RemoteStorageManagerException e) {
                this.log.debug("MCTSDK", "populateSettings", e);
                settings = null;
            } catch (JSONException e2) {
                this.log.debug("MCTSDK", "populateSettings", e2);
                settings = null;
            } catch (IOException e3) {
                this.log.debug("MCTSDK", "populateSettings", e3);
                settings = null;
            } catch (P2PJsonException e4) {
                this.log.debug("MCTSDK", "populateSettings", e4);
                settings = null;
            }
        } else {
            settings = extractionEngine.getSettings();
        }

        if (settings != null) {
            this.db.saveSettings(settings);
        } else {
            this.log.debug("MCTSDK", "populateSettings: Got null inventory; Leaving all data in place.");
        }
        return settings;
    }

    /**
     * Compares str with the tag saved under "tag" in the "mctsdk" preferences, and saves str when
     * it differs or nothing is saved. It returns true only when a non-empty saved tag differs:
     * saved "p2p" with "cloud" gives true, nothing saved gives false but stores "cloud", and saved
     * "cloud" with "cloud" gives false and writes nothing. str must not be null once a tag is
     * saved.
     */
    private boolean updateTag(String str) {
        boolean z;
        String string = this.preferences.getString("tag", (String) null);
        boolean z2 = true;
        if (TextUtils.isEmpty(string)) {
            z2 = false;
        }
        if (!z2 || str.equals(string)) {
            z = false;
        } else {
            z = true;
        }
        if (z || !z2) {
            this.log.debug("MCTSDK", "tagChanged: Updating Tag to %s", str);
            SharedPreferences.Editor edit = this.preferences.edit();
            edit.putString("tag", str);
            // commit writes synchronously, so a call made right after sees the new tag.
            edit.commit();
        }
        return z;
    }

    /**
     * Reads the whole file as UTF-8, line by line, adding "\n" after each line, so "a\nb" without
     * a trailing newline comes back as "a\nb\n". An error while reading closes the reader and is
     * rethrown, an error on close is only logged, and a missing file throws FileNotFoundException
     * from the first line.
     */
    private String readJsonStringFromFile(String str) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(str);
        StringBuilder sb = new StringBuilder();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream, Charset.forName("UTF-8")));
        boolean z = false;
        while (!z) {
            try {
                String readLine = bufferedReader.readLine();
                z = readLine == null;
                if (!z) {
                    sb.append(readLine).append("\n");
                }
            } catch (Throwable e) {
                try {
                    bufferedReader.close();
                } catch (IOException e1) {
                    this.log.debug("MCTSDK", "readJsonStringFromFile", e1);
                }
                throw e;
            }
        }
        try {
            bufferedReader.close();
        } catch (IOException e2) {
            this.log.debug("MCTSDK", "readJsonStringFromFile", e2);
        }
        return sb.toString();
    }

    /**
     * Returns the engine's items directly, without touching either DB.
     */
    public final ItemCollection getItemCollection() {
        return extractionEngine.getItems();
    }

    public final MctMessagesUtil getMessagesUtil() {
        return messagesUtil;
    }

    @Override
    public final void setCategorySelected(String str, boolean z, int i) {
        // Forwards the category, the selection flag and the number to the target DB's
        // startTransfer.
        targetDb.startTransfer(str, z, i);
    }

    @Override
    public final List<TransferableCategory> getTransferableCategories(int i, boolean z) {
        return targetDb.getTransferableCategories(i, z);
    }

    @Override
    public final Map<String, Item> getItems() {
        // The empty string is passed as the target DB's item-map argument.
        return targetDb.getItemMap("");
    }

    @Override
    public final List<ItemCategory> getCategories() {
        return targetDb.getCategories();
    }

    @Override
    public final List<ItemCategory> getSelectedCategories() {
        return targetDb.getSelectedCategories();
    }

    @Override
    public final Map<String, List<Item>> getItemsByCategory() {
        return targetDb.getItemsByCategory();
    }

    @Override
    public final int getItemCount() {
        return targetDb.getItemCount();
    }

    /**
     * The items whose transfer failed, by category.
     */
    @Override
    public final Map<String, List<Item>> getFailedItemLists() {
        // Category order follows getItemsByCategory's iteration and is kept by the LinkedHashMap.
        // Categories with no item whose status is exactly "failed" are left out, so an empty map
        // means no failures.
        Map<String, List<Item>> failed = new LinkedHashMap<String, List<Item>>();
        for (Map.Entry<String, List<Item>> category : targetDb.getItemsByCategory().entrySet()) {
            for (Item item : category.getValue()) {
                if ("failed".equals(item.getStatus())) {
                    if (!failed.containsKey(category.getKey())) {
                        failed.put(category.getKey(), new ArrayList<Item>());
                    }
                    failed.get(category.getKey()).add(item);
                }
            }
        }
        return failed;
    }

    /**
     * One failed item of each category that has one.
     */
    @Override
    public final Map<String, Item> getFailedItemMap() {
        return targetDb.getItemsByStatus("failed");
    }

    @Override
    public final int getFailedItemsCount() {
        // Sums the lists from getFailedItemLists: 2 failed contacts and 1 failed photo give 3.
        int count = 0;
        for (List<Item> items : getFailedItemLists().values()) {
            count += items.size();
        }
        return count;
    }

    @Override
    public final UsageInfo getUsageInfo(String str) throws RemoteStorageManager.RemoteStorageManagerException {
        // The tag must be a key of the map given to initialize; otherwise get returns null and the
        // call throws NullPointerException.
        return remoteStorageManagers.get(str).getUsageInfo();
    }

    public final int getExtractionCount() {
        // Not null-checked, unlike the contacts getters below.
        return extractionEngine.getTotalItemCount();
    }

    public final void setFeedbackScore(FeedbackScore feedbackScore) {
        this.feedbackScore = feedbackScore;
    }

    public final FeedbackScore getFeedbackScore() {
        return feedbackScore;
    }

    /**
     * Downloads the data collection file through the cloud storage manager and parses it.
     */
    @Override
    public final DataCollection getDataCollection(final ContentProgress contentProgress) {
        // The result is kept in the dataCollection field, so a null, empty or failed download
        // returns whatever an earlier call stored, or null on the first call. Errors reach the
        // caller only through contentProgress.onError and are never thrown.
        RemoteStorageManager remoteStorageManager = this.remoteStorageManagers.get("cloud");
        try {
            com.minonia.mct.sdk.transfer.File downloadFile = remoteStorageManager.downloadFile(transferCache.getFile(remoteStorageManager, "/dc.txt"), new RemoteStorageManager.TransferCallback() {
                @Override
                public final void onProgress(ProgressInfo progressInfo) {
                    contentProgress.onProgress(progressInfo);
                }

                @Override
                public final void onError(Exception e) {
                    contentProgress.onError(e);
                }

                @Override
                public final void onComplete() {
                    contentProgress.onComplete();
                }

                @Override
                public final void onSettingsReceived(Settings settings) {
                }
            });
            if (downloadFile != null) {
                String readJsonStringFromFile = readJsonStringFromFile(downloadFile.getPath());
                this.log.debug("MCTSDK", "getDataCollection: Read data collection JSON string as\n%s\n", readJsonStringFromFile);

                if (!TextUtils.isEmpty(readJsonStringFromFile) && !TextUtils.isEmpty(readJsonStringFromFile)) {
                    dataCollection = new DataCollection(new JSONObject(readJsonStringFromFile));
                }
            }
        } catch (Exception e) {
            contentProgress.onError(e);
        }
        return dataCollection;
    }

    /**
     * Forgets every configured Wi-Fi network whose SSID is on the white list.
     */
    @Override
    public final void cancel() {
        // Does nothing without a non-empty routers list. getConfiguredNetworks can return null,
        // for example when Wi-Fi is off, and that case is skipped.
        if (routersList != null && !routersList.isEmpty()) {
            WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                for (WifiConfiguration wifiConfiguration : configuredNetworks) {
                    // Each configured network is wrapped in an AccessPoint to read its SSID and
                    // network id.
                    AccessPoint accessPoint = new AccessPoint(this.context, this.log, PreferenceManager.getDefaultSharedPreferences(this.context), false, wifiConfiguration);
                    if (routersList.isWhitelisted(accessPoint.getSsid())) {
                        // The network is disabled before it is removed from the configured list.
                        wifiManager.disableNetwork(accessPoint.getNetworkId());
                        wifiManager.removeNetwork(accessPoint.getNetworkId());
                        log.debug("MCTSDK", "forgetCurrentWiFiNetworkIfWhiteListed(): ssid: %s, networkId: %d", accessPoint.getSsid(), accessPoint.getNetworkId());
                    }
                }
            }
        }
    }

    public final String getContactsFilePath() {
        // An empty string, 0 and 0 are the defaults when the engine could not be built.
        return this.extractionEngine == null ? "" : this.extractionEngine.getVcfPath();
    }

    public final int getNonTransferrableContactsCount() {
        return this.extractionEngine == null ? 0 : this.extractionEngine.getLegacySkippedCount();
    }

    public final int getContactsCount() {
        return this.extractionEngine == null ? 0 : this.extractionEngine.getLegacyCount();
    }

    /** Where the contacts start in that file: the legacy scan writes it from its first byte. */
    public final long getContactsOffset() {
        return 0L;
    }

    /**
     * Removes only the five names in the array from the collection that getExcludedCategories
     * returns; the loop bound of 5 matches the array's length, and a name that is not present is
     * skipped.
     */
    private void removeExcludedCategories(boolean z) {
        if (this.extractionEngine == null) {
            throw new IllegalStateException("SDK must be configured");
        }
        String[] strArr = {"userdictionary", "applications", "ringtones", "wallpapers", "bookmarks"};
        for (int i = 0; i < 5; i++) {
            String str = strArr[i];
            if (this.extractionEngine.getExcludedCategories().contains(str)) {
                this.extractionEngine.getExcludedCategories().remove(str);
            }
        }
    }

    /**
     * Returns the engine's status value for that category name.
     */
    public final Integer getCategoryCount(String str) {
        if (this.extractionEngine == null) {
            throw new IllegalStateException("SDK must be configured");
        }
        return this.extractionEngine.getCategoryStatus(str);
    }

    /**
     * Used for iOS and Windows target removal of the categories that are not used by those OS.
     */
    public final void removeCategoriesNotNeededByOs(String newTargetOs) {
        // compareToIgnoreCase returning 0 means the names match regardless of case. iOS drops
        // seven categories and Windows the five message and call-log ones, while any other OS
        // changes nothing and leaves targetOs as it is.
        if (newTargetOs.compareToIgnoreCase(SourceInfo.Os.ios.toString()) == 0) {
            log.debug("MCTSDK", "removeCategoriesNotNeededByOs: Remove categories not needed by iOS target");
            cancelInventoryForOs(newTargetOs);
            removeCategory("calllogs.sync");
            removeCategory("sms.sync");
            removeCategory("mms.sync");
            removeCategory("messages.sync");
            removeCategory("mms.sync.attachments");
            removeCategory("music.sync");
            removeCategory("document.sync");
        } else if (newTargetOs.compareToIgnoreCase(SourceInfo.Os.windows.toString()) == 0) {
            log.debug("MCTSDK", "removeCategoriesNotNeededByOs: Remove categories not needed by Windows target");
            cancelInventoryForOs(newTargetOs);
            removeCategory("calllogs.sync");
            removeCategory("sms.sync");
            removeCategory("mms.sync");
            removeCategory("messages.sync");
            removeCategory("mms.sync.attachments");
        }
    }

    private void cancelInventoryForOs(String newOs) {
        this.log.debug("MCTSDK", "CANCELLING INVENTORY CATEGORIES FOR TARGET OS : " + newOs);
        // Storing the OS here makes every later getItemCollection prune for it.
        targetOs = newOs;
        this.extractionEngine.stopForOs(newOs);
    }

    private void removeCategory(String category) {
        // Removal passes the category name to the source DB's setTargetPath, unlike setTargetPath
        // below, which uses the target DB.
        db.setTargetPath(category);
    }

    @Override
    public final void setTargetPath(String targetPath) {
        targetDb.setTargetPath(targetPath);
    }

    /**
     * Write a string to a file.
     *
     * @param fileName
     * @param fileData
     */
    private static void writeStringToFile(String fileName, String fileData) {
        // Overwrites the file with the string, encoded in the platform default charset. Failures
        // are only printed and the caller gets no signal, so a status file that could not be
        // created looks to the polling threads like one that was removed.
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(fileName);
            byte[] bytes = fileData.getBytes();
            fos.write(bytes, 0, bytes.length);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // close resources
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the OTG threads and waits for them to end.
     */
    public final void stopThreads() {
        // Clearing running lets each loop end at its next check. A join can wait out a current
        // sleep: up to 2000 ms for the update thread, and up to pollIntervalMs (1000 or 5000 ms)
        // for the responder.
        running = false;

        // Stop threads; Do not quit until the threads are done.
        try {
            // The update thread is joined first, and each field is nulled after its join. An
            // interrupt skips the remaining joins and leaves those fields set.
            if (updateThread != null) {
                updateThread.join();
            }

            updateThread = null;

            if (responderThread != null) {
                responderThread.join();
            }

            responderThread = null;

        } catch (InterruptedException e) {
        }
    }

    /**
     * Writes the OTG action status files and starts the responder and update threads.
     */
    private void startResponderThreads() {
        // One millisecond timestamp is written into all nine status files.
        String str = "" + System.currentTimeMillis();

        // Create the Source Responder Folder
        sourceFilePath = OTGManager.createResponderFolder();

        // Each name is held in a one-element array so the thread bodies, which can only capture
        // effectively final locals, can swap in a new file name after handling a request.
        final String[] startTransferActionFile = {
                OTGManager.createStatusFileName("start-transfer-action")};

        final String[] stopTransferActionFile = {
                OTGManager.createStatusFileName("stop-transfer-action")};

        final String[] cancelTransferActionFile = {
                OTGManager.createStatusFileName("cancel-transfer-action")};

        final String[] appExitActionFile = {
                OTGManager.createStatusFileName("app-exit-action")};

        final String[] getItemsActionFile = {
                OTGManager.createStatusFileName("get-items-action")};

        final String[] getSourceInfoActionFile = {
                OTGManager.createStatusFileName("get-sourceinfo-action")};

        final String[] getSourceDcActionFile = {
                OTGManager.createStatusFileName("get-sourcedc-action")};

        final String[] deviceLinkedActionFile = {
                OTGManager.createStatusFileName("device-linked-action")};

        final String[] responderActionFile = {
                OTGManager.createStatusFileName("responder-action")};

        System.out.println("in the Mct secondsStr = " + str);

        // Every status file must exist before the threads start, because each loop treats a
        // missing file as a request.
        writeStringToFile(startTransferActionFile[0], str);
        writeStringToFile(stopTransferActionFile[0], str);
        writeStringToFile(cancelTransferActionFile[0], str);
        writeStringToFile(getItemsActionFile[0], str);
        writeStringToFile(getSourceInfoActionFile[0], str);
        writeStringToFile(getSourceDcActionFile[0], str);
        writeStringToFile(deviceLinkedActionFile[0], str);
        writeStringToFile(responderActionFile[0], str);
        writeStringToFile(appExitActionFile[0], str);

        responderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    String str = "" + System.currentTimeMillis();

                    log.debug("MCTSDK", "OTG-SOURCE: RESPONDER ACTION FILE NAME CHECK= " + responderActionFile[0]);
                    // When the responder-action file is missing, the client is stopped, and a new
                    // status file name is made and written. That file is then handed to the media
                    // scanner, or before KitKat a media-mounted broadcast is sent for it.
                    File responderActionFileObj = new File(responderActionFile[0]);
                    if (!responderActionFileObj.exists()) {
                        log.debug("MCTSDK", "OTG-SOURCE: RESPONDER ACTION RECEIVED");

                        OTGManager.stopClient();
                        responderActionFile[0] = OTGManager.createStatusFileName("responder-action");
                        log.debug("MCTSDK", "OTG-SOURCE: RESPONDER ACTION FILE NAME NEW= " + responderActionFile[0]);
                        writeStringToFile(responderActionFile[0], str);

                        String path = responderActionFile[0];
                        File file = new File(path);
                        Uri uri = Uri.fromFile(file);

                        log.debug("MCTSDK", "OTG-SOURCE: REQUESTING scanMedia: " + path);
                        final boolean[] scanDone = {false};
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            MediaScannerConnection.scanFile(context,
                                    new String[]{path}, null,
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                            if (uri == null) {
                                                log.debug("MCTSDK", "OTG-SOURCE: FAILED scanMedia: " + path);
                                            } else {
                                                log.debug("MCTSDK", "OTG-SOURCE: SUCCESS scanMedia: " + path);
                                            }

                                            scanDone[0] = true;
                                        }
                                    });
                        } else {
                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, uri));
                        }

                        // After its first request the responder polls every 5000 ms instead of
                        // 1000.
                        pollIntervalMs = 5000;
                    }

                    // Stop once a cancel, stop or app-exit request has arrived
                    if (!new File(cancelTransferActionFile[0]).exists()
                            || !new File(stopTransferActionFile[0]).exists()
                            || !new File(appExitActionFile[0]).exists()) {
                        // No reason to keep thread going
                        break;
                    }

                    try {
                        // An interrupt during the sleep ends the loop.
                        Thread.sleep(pollIntervalMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }


                log.debug("MCTSDK", "OTG-SOURCE: OTGResponderThread : ENDING");
            }
        });

        // Each pass checks device-linked, start-transfer, stop, app-exit and cancel in that order.
        // The first two start an activity, recreate their file and keep polling, while the last
        // three start an end or cancelled activity and break out. A pass that breaks on none
        // media-scans the responder folder and then sleeps 2000 ms.
        updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    String str = "" + System.currentTimeMillis();

                    File deviceLinkedActionFileObj = new File(deviceLinkedActionFile[0]);
                    if (!deviceLinkedActionFileObj.exists()) {
                        log.debug("MCTSDK", "OTG-SOURCE: DEVICE LINKED RECEIVED");

                        Intent deviceLinkedIntent = new Intent(linkedActivityAction);
                        deviceLinkedIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // The device-linked activity is not started for packages whose name
                        // contains "r2g", but the status file is still recreated.
                        String pkgName = context.getPackageName();
                        if (pkgName == null || !pkgName.contains("r2g")) {
                            context.startActivity(deviceLinkedIntent);
                        }
                        deviceLinkedActionFile[0] = OTGManager.createStatusFileName("device-linked-action");
                        writeStringToFile(deviceLinkedActionFile[0], str);

                        pollIntervalMs = 5000;
                    }

                    File startTransferActionFileObj = new File(startTransferActionFile[0]);
                    if (!startTransferActionFileObj.exists()) {
                        log.debug("MCTSDK", "OTG-SOURCE: START TRANSFER RECEIVED");

                        Intent startTransferIntent = new Intent(transferringActivityAction);
                        startTransferIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        context.startActivity(startTransferIntent);
                        startTransferActionFile[0] = OTGManager.createStatusFileName("start-transfer-action");
                        writeStringToFile(startTransferActionFile[0], str);

                        pollIntervalMs = 5000;
                    }

                    File stopTransferActionFileObj = new File(stopTransferActionFile[0]);
                    if (!stopTransferActionFileObj.exists()) {
                        log.debug("MCTSDK", "OTG-SOURCE: STOP TRANSFER RECEIVED");

                        Intent stopTransferIntent = new Intent("com.minonia.p2p.ACTION_SERVER_END_ACTIVITY");
                        stopTransferIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        context.startActivity(stopTransferIntent);

                        break;
                    }

                    File appExitActionFileObj = new File(appExitActionFile[0]);
                    if (!appExitActionFileObj.exists()) {
                        log.debug("MCTSDK", "OTG-SOURCE: APP EXIT RECEIVED");

                        Intent stopTransferIntent = new Intent("com.minonia.p2p.ACTION_SERVER_END_ACTIVITY");
                        stopTransferIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // App exit reuses the end activity's action and marks it with the
                        // is_app_exit extra set to true.
                        stopTransferIntent.putExtra("is_app_exit", true);

                        context.startActivity(stopTransferIntent);

                        break;
                    }

                    File cancelTransferActionFileObj = new File(cancelTransferActionFile[0]);
                    if (!cancelTransferActionFileObj.exists()) {
                        log.debug("MCTSDK", "OTG-SOURCE: CANCEL TRANSFER RECEIVED");

                        Intent cancelTransferIntent = new Intent("com.minonia.p2p.ACTION_SERVER_CANCELLED_ACTIVITY");
                        cancelTransferIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        context.startActivity(cancelTransferIntent);

                        break;
                    }

                    // SCAN the SOURCE FOLDER
                    String path = sourceFilePath;
                    log.debug("MCTSDK", "OTG-SOURCE-RESPONDER: REQUESTING scanMediaFolder: " + path);
                    File file = new File(path);
                    Uri uri = Uri.fromFile(file);
                    if (scannedPaths == null) {
                        scannedPaths = new ArrayList<String>();
                    }
                    // listFiles returns null when the folder is missing or unreadable; an empty
                    // array is used instead, so the pass just logs that there are no new files.
                    File files[] = new File(path).listFiles();
                    if (files == null) {
                        files = new File[0];
                    }
                    ArrayList<String> fileList = new ArrayList<String>();
                    // Collects only regular files whose paths are not already in scannedPaths,
                    // comparing them case-insensitively.
                    for (File file1 : files) {
                        if (file1.isFile()) {
                            boolean exists = false;
                            Iterator it = scannedPaths.iterator();
                            while (it.hasNext()) {
                                String file2 = (String) it.next();
                                if (file2.equalsIgnoreCase(file1.getPath())) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                fileList.add(file1.getPath());
                            }
                        }
                    }

                    if (fileList.size() > 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            String[] arrayList = new String[fileList.size()];
                            int x = 0;
                            for (String filePath : fileList) {
                                log.debug("MCTSDK", "OTG-SOURCE-RESPONDER: REQUESTING scanMediaFolder  fileList: " + filePath);
                                arrayList[x] = filePath;
                                x++;
                            }
                            // The counter sits in a one-element array so the scan callback can
                            // increment it; each callback, success or failure, adds one and
                            // records the path in scannedPaths.
                            final int[] scanCount = {0};
                            MediaScannerConnection.scanFile(context,
                                    arrayList, null,
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                            scannedPaths.add(path);

                                            if (uri == null) {
                                                scanCount[0]++;
                                                log.debug("MCTSDK", "OTG-SOURCE-RESPONDER: FAILED scanMediaFolder: " + path + " count: " + scanCount[0]);
                                            } else {
                                                scanCount[0]++;
                                                log.debug("MCTSDK", "OTG-SOURCE-RESPONDER: SUCCESS scanMediaFolder: " + path + " count: " + scanCount[0]);
                                            }
                                        }
                                    });

                            log.debug("MCTSDK", "OTG-SOURCE-RESPONDER: WAIT scanMediaFolder  path: " + path);
                            // Waits in 1 s steps until every requested file has called back or
                            // running turns false: with 3 new files, x is 3 and the wait ends once
                            // scanCount reaches 3. An interrupt here is printed and the wait goes
                            // on.
                            while (running && scanCount[0] < x) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            log.debug("MCTSDK", "OTG-SOURCE-RESPONDER: ALL COMPLETE scanMediaFolder  path: " + path);
                        } else {
                            // Before KitKat, the folder's URI goes out in one media-mounted
                            // broadcast and nothing is added to scannedPaths, so the same files
                            // lead to a broadcast again on later passes.
                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, uri));
                        }
                    } else {
                        log.debug("MCTSDK", "OTG-SOURCE-RESPONDER: NO NEW FILES scanMediaFolder: " + path);
                    }

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }

                log.debug("MCTSDK", "OTG-SOURCE: OTGUpdateThread : ENDING");
                // Clearing running here also ends the responder thread at its next check,
                // whichever way this thread stopped.
                running = false;
            }
        });


        log.debug("MCTSDK", "OTG-SOURCE: initSourceSideOTG() : STARTING SOURCE SIDE RESPONDER THREADS");
        // running must be true before the threads start; otherwise both loops would exit on their
        // first check.
        running = true;

        responderThread.start();
        updateThread.start();

    }
}
