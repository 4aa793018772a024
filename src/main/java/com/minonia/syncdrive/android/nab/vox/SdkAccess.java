/*
 * Owns the connection to the SDK. init creates the SDK instance from XML resource ids and
 * registers this object as ServiceObserver. It then starts a thread that polls for up to a minute
 * for onServiceStarted. When the service starts, the thread fetches the service APIs into fields
 * and reports 0 to the caller; on timeout it reports 3. The getters return these fields, which are
 * null until that thread succeeds, and most are set to null again by onServiceStopped. A service
 * stop cancels every registered SdkListener and clears the list. startSync and getPendingCount use
 * syncLauncher directly and assume init has finished.
 */
package com.minonia.syncdrive.android.nab.vox;

import android.content.Context;

import com.vallevel.api.ApiException;
import com.vallevel.api.ApiInstance;
import com.vallevel.api.ApiInstanceKey;
import com.vallevel.api.ApiLauncherFactory;
import com.vallevel.api.contactsimport.ContactsImport;
import com.vallevel.api.pushnotification.PushNotification;
import com.vallevel.api.remoteaccess.RemoteAccess;
import com.vallevel.api.sync.launcher.ServiceObserver;
import com.vallevel.api.sync.launcher.SyncConfigKey;
import com.vallevel.api.sync.launcher.SyncConfigTransferMode;
import com.vallevel.api.sync.launcher.SyncDatabase;
import com.vallevel.api.sync.launcher.SyncDatabaseConfigKey;
import com.vallevel.api.sync.launcher.SyncException;
import com.vallevel.api.sync.launcher.SyncHistoryList;
import com.vallevel.api.sync.launcher.SyncLauncher;
import com.vallevel.api.sync.launcher.SyncProfile;
import com.vallevel.api.sync.launcher.SyncType;
import com.vallevel.api.userdirectory.UserDirectory;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SdkAccess implements ServiceObserver {

    static final String TAG = "Nab" + SdkAccess.class.getSimpleName();

    private final Context context;

    final Log log;

    /**
     * The Impl classes that must be cancelled when the service stops.
     */
    private ArrayList<SdkAccess$SdkListener> listeners;

    /**
     * This and the API fields below are written by the init thread and read by the getters, with
     * no lock shared between the two.
     */
    SyncLauncher syncLauncher;

    UserDirectory userDirectory;

    RemoteAccess remoteAccess;

    PushNotification pushNotification;

    ContactsImport contactsImport;

    /**
     * Set by init and cleared by onServiceStopped; closeSdkInstance acts only while it is set.
     */
    private ApiInstance apiInstance = null;

    /**
     * Set by the service callbacks and polled by the init thread, which also uses it as its wait
     * monitor. onServiceStarted does not notify, so the thread sees the change on its next 200 ms
     * check.
     */
    AtomicBoolean serviceStarted = new AtomicBoolean(false);

    public SdkAccess(Context context, Log log) {
        this.context = context;
        this.log = log;
        listeners = new ArrayList<SdkAccess$SdkListener>();
    }

    public final void addListener(SdkAccess$SdkListener listener) {
        // The contains check makes a repeated add a no-op, so cancel runs once per listener.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public final void removeListener(SdkAccess$SdkListener listener) {
        listeners.remove(listener);
    }

    final UserDirectory fetchUserDirectory() {
        UserDirectory userDirectory = null;
        // Any exception is logged and null is returned, so a field can stay null even after init
        // reports success. The other fetch methods below follow the same rule.
        try {
            userDirectory = (UserDirectory) ApiLauncherFactory.getInstance(ApiInstanceKey.USER_DIRECTORY);
        } catch (Exception e) {
            log.error(TAG, "getUserDirectoryInstance exception", e, new Object[0]);
        }
        return userDirectory;
    }

    final RemoteAccess fetchRemoteAccess() {
        RemoteAccess remoteAccess = null;
        try {
            remoteAccess = (RemoteAccess)
                    ApiLauncherFactory.getInstance(ApiInstanceKey.REMOTE_ACCESS);
        } catch (Exception e) {
            log.error(TAG, "getRemoteAccessInstance exception", e, new Object[0]);
        }
        return remoteAccess;
    }

    final PushNotification fetchPushNotification() {
        PushNotification pushNotification = null;
        try {
            pushNotification = (PushNotification)
                    ApiLauncherFactory.getInstance(ApiInstanceKey.PUSH_NOTIFICATION);
        } catch (Exception e) {
            log.error(TAG, "getPushNotificationInstance exception", e, new Object[0]);
        }
        return pushNotification;
    }

    final ContactsImport fetchContactsImport() {
        ContactsImport contactsImport = null;
        try {
            contactsImport = (ContactsImport)
                    ApiLauncherFactory.getInstance(ApiInstanceKey.CONTACTS_IMPORT);
        } catch (Exception e) {
            log.error(TAG, "getContactImportInstance exception", e, new Object[0]);
        }
        return contactsImport;
    }

    final SyncLauncher fetchSyncLauncher() {
        SyncLauncher syncLauncher  = null;
        try {
            syncLauncher  = (SyncLauncher) ApiLauncherFactory.getInstance(ApiInstanceKey.SYNC);
        } catch (Exception e) {
            log.error(TAG, "getSynclauncherInstance exception", e, new Object[0]);
        }
        return syncLauncher;
    }

    public final SyncLauncher getSyncLauncher() {
        // Null before init succeeds and after onServiceStopped; callers such as startSync do not
        // check.
        return syncLauncher;
    }

    public final UserDirectory getUserDirectory() {
        return userDirectory;
    }

    public final RemoteAccess getRemoteAccess() {
        return remoteAccess;
    }

    public final PushNotification getPushNotification() {
        return pushNotification;
    }


    public final ContactsImport getContactsImport() {
        return contactsImport;
    }

    /*
     * ServiceObserver implementation
     */

    @Override
    public void onServiceStarted() {
        // Only sets the flag; the init thread picks it up.
        serviceStarted.set( true);
    }

    @Override
    public void onServiceStopped() {
        // Each shown Impl reacts by ending its pending request with code 3 through notifyEnd.
        for (SdkAccess$SdkListener listener : listeners) {
            listener.cancel();
        }
        // The Impl classes call addListener only in their constructors, so after this they are not
        // cancelled again.
        listeners.clear();

        serviceStarted.set( false);
        syncLauncher = null;
        userDirectory = null;
        remoteAccess = null;
        pushNotification = null;

        try {
            if (apiInstance != null) {
                // The observer is unregistered so a later init can register it again.
                apiInstance.unregisterServiceObserver(this);
                apiInstance = null;
            }
        } catch (ApiException e1) {
            log.error(TAG, "onServiceStopped", e1, new Object[0]);
        }
    }

    /**
     * close the sdk instance
     */
    public final void closeSdkInstance() {
        log.debug(TAG, "closeSDKInstance");

        try {
            // After onServiceStopped, apiInstance is null and this call closes nothing.
            if (apiInstance!=null) {
                ApiLauncherFactory.closeInstance(context.getApplicationContext(), false);
            }
        } catch (ApiException e1) {
            log.error(TAG, "closeSDKInstance", e1, new Object[0]);
        }
    }

    /**
     * initialize the sdk (open sdk instance, create libraries..)
     */
    public final void init(final IOperationObserver observer) {
        // If SyncLauncher is already set or the service has already started, init returns without
        // ever calling the observer.
        if (  syncLauncher == null && !serviceStarted.get()) {
            log.debug(TAG, "initApp");

            log.debug(TAG, "createSDKInstance");
            try {
                // A creation failure is only logged, and the code still tries to get the instance
                // and then polls until the timeout.
                ApiLauncherFactory.createInstance(
                        context.getApplicationContext(), R$xml.serviceFactoryXml,
                        R$xml.apiConfigXml);
                ApiLauncherFactory.enableLogs(context.getApplicationContext(),
                        log.isLoggingEnabled());
            } catch (ApiException e) {
                log.error(TAG, "createSDKInstance", e, new Object[0]);
            }

            try {
                apiInstance = ApiLauncherFactory.getSDKInstance();

                if (apiInstance != null) {
                    // Without this registration onServiceStarted never fires and init ends with
                    // code 3 after a minute.
                    apiInstance.registerServiceObserver(this);
                }

            } catch (Exception e) {
                log.error(TAG, "initApp - Exception: ", e, new Object[0]);
            }

            // Waits up to one minute for the service to start, then fetches the api instances
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    // The deadline is 60000 ms, one minute from the start of the thread.
                    long endTime = System.currentTimeMillis() + 60000;
                    // Holding the monitor is required for the wait call below.
                    synchronized (serviceStarted) {
                        while (endTime - System.currentTimeMillis() > 0) {
                            if (serviceStarted.get()) {
                                syncLauncher = fetchSyncLauncher();
                                userDirectory = fetchUserDirectory();
                                remoteAccess = fetchRemoteAccess();
                                pushNotification = fetchPushNotification();
                                contactsImport = fetchContactsImport();
                                log.debug(TAG, "init - connected");
                                // The observer is called on this background thread, not on the
                                // thread that called init.
                                observer.onEnd(new OperationResult(0));
                                return;
                            }
                            try {
                                // The wait releases the monitor for up to 200 ms. An interrupt is
                                // only logged, and polling continues until the deadline.
                                serviceStarted.wait(200);
                            } catch (InterruptedException e) {
                                log.error(TAG, "init", e, new Object[0]);
                            }
                        }
                    }
                    // Reached only when the deadline passes without the service starting.
                    observer.onEnd(new OperationResult(3));
                }
            });
            thread.start();
        }
    }

    public final void startSync(SyncProfile syncProfile,  boolean isScheduled, boolean isAll, boolean fullSync, boolean force)
            throws SyncException {
        log.debug(SdkAccess.TAG, "startSync : " + isScheduled + ", " + isAll);
        // The contact database is registered again with its current configuration on every call.
        Map<SyncDatabaseConfigKey, Object> modifSyncConfig =
                syncLauncher.getDataBaseConfiguration (SyncDatabase.CONTACT);

        syncLauncher.registerDatabase (SyncDatabase.CONTACT, modifSyncConfig);

        SyncHistoryList iHistoryList = syncLauncher.getHistory ();

        // Scan if last sync context is suspended
        if (iHistoryList!=null && iHistoryList.isLastSyncSuspended () && !force) {
            // force skips the resume and goes on to start a new sync.
            syncLauncher.resumeLastSync ();
        } else {
            // When fullSync is true and force is false, with no suspended sync to resume, nothing
            // is started.
            if (!fullSync || force ) {
                // isScheduled only picks the type passed to startSync; it does not change the
                // stored parameters.
                SyncType mode = isScheduled ? SyncType.SYNC_TYPE_MODE_SCHEDULED
                        : SyncType.SYNC_TYPE_MODE_MANUAL;
                // save current mode backup value in auto mode
                Map<SyncConfigKey, Object> syncParam = syncLauncher.getSyncParameters ();
                // SYNC_TRANSFER_MODE_AUTO saves the mode that was in effect before the first isAll
                // run, so the next run without isAll restores it once and drops it. It is saved
                // only if absent, so repeated isAll runs never replace it with ALL.
                if (isAll) {
                    if( !syncParam.containsKey (SyncConfigKey.SYNC_TRANSFER_MODE_AUTO)) {
                        syncParam.put (SyncConfigKey.SYNC_TRANSFER_MODE_AUTO,
                                syncParam.get (SyncConfigKey.SYNC_TRANSFER_MODE));
                    }
                    // Override transfer mode with full backup config if specified
                    syncParam.put (SyncConfigKey.SYNC_TRANSFER_MODE,
                            SyncConfigTransferMode.SYNC_TRANSFER_MODE_ALL);
                } else {
                    if( syncParam.containsKey (SyncConfigKey.SYNC_TRANSFER_MODE_AUTO)) {
                        // Example: the mode is M, an isAll run stores AUTO as M and sets ALL, and
                        // the next run without isAll sets the mode back to M and removes AUTO.
                        syncParam.put (SyncConfigKey.SYNC_TRANSFER_MODE,
                                syncParam.remove (SyncConfigKey.SYNC_TRANSFER_MODE_AUTO));
                    }
                }
                // The parameters are written back before the start, so this run uses the transfer
                // mode chosen above.
                syncLauncher.setSyncParameters (syncParam);
                // Only the contact database is synced.
                syncLauncher.startSync(syncProfile, new SyncDatabase[] {
                        SyncDatabase.CONTACT}, mode);
            }
        }
    }

    /**
     * request the pending count of the contact database
     */
    public final void getPendingCount() {
        log.debug(TAG, "getPendingCount");
        try {
            syncLauncher.getPendingCount(new SyncDatabase[] { SyncDatabase.CONTACT });
        } catch (SyncException e) {
            // A failure is only logged; the caller gets no error.
            log.error(TAG, "getPendingCount", e, new Object[0]);
        }
    }

}
