/*
 * Application-wide startup and shutdown. initialize must run first: it builds the dependency
 * graph, injects this object's fields, then configures logging and instrumentation, registers
 * broadcast receivers, starts the connectivity and telephony trackers, sets the user agent and
 * crash handler, repairs persisted backup statuses, records the app version and may start a thread
 * for the contacts folder. Other classes get their dependencies through inject, which uses the
 * same graph, and onTerminate undoes the registrations. The static applicationInstance lets
 * exitApplication reach resources without an instance.
 */
package com.bridato.syncdrive.android.ui.application;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.bridato.syncdrive.android.model.application.ApplicationUncaughtExceptionHandler;
import com.bridato.syncdrive.android.model.application.ErrorListener;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.application.TimeChange;
import com.bridato.syncdrive.android.model.application.TimeChangeReceiver;
import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.model.application.WifiConnectionStateListener;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.device.DeviceDetails;
import com.bridato.syncdrive.android.model.nab.util.NabUtil;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.util.ActivityStateHandler;
import com.minonia.android.instrumentation.DataCollectorImplementation;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.android.instrumentation.countly.CountlyConfiguration;
import com.minonia.android.instrumentation.countly.CountlyImplementation;
import com.minonia.auth.AuthenticationStorage;
import com.minonia.mct.android.ui.MctLauncherWrapper;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.storage.DataStorage;
import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;

import dagger.ObjectGraph;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import ly.count.android.api.Countly;

@Singleton
public class SyncDrive implements ErrorListener, NotificationCreator {
    /**
     * Contacts folder under the external storage root, resolved once when the class loads.
     */
    static final String contactsPath;
    /**
     * Set only by initialize; exitApplication dereferences it, so initialize must have run in the
     * process first.
     */
    private static Application applicationInstance;
    private TimeChangeReceiver timeChangeReceiver;
    @Inject
    ApiConfigManager mApiConfigManager;
    @Inject
    ApiConfigUpdater mApiConfigUpdater;
    @Inject
    AuthenticationStorage mAuthenticationStorage;
    @Inject
    Client mClient;
    @Inject
    ConnectivityState mConnectivityState;
    @Inject
    Converter mConverter;
    @Inject
    DataStorage mDataStorage;
    @Inject
    DebugProperties mDebugProperties;
    @Inject
    DeviceDetails mDeviceDetails;
    @Inject
    FileOutputStreamFactory mFileOutputStreamFactory;
    @Inject
    InstrumentationManager mInstrumentationManager;
    @Inject
    Log mLog;
    @Inject
    MobileContentTransfer mMobileContentTransfer;
    @Inject
    NabUtil mNabUtil;
    @Inject
    NotificationCreator mNotificationCreator;
    @Inject
    PackageNameHelper mPackageNameHelper;
    @Inject
    PreferenceManager mPreferenceManager;
    @Inject
    PreferencesEndPoint mPreferencesEndPoint;
    @Inject
    Resources mResources;
    @Inject
    RoutersList mRoutersList;
    @Inject
    TelephonyState mTelephonyState;
    @Inject
    TimeChange mTimeChange;
    @Inject
    UncaughtExceptionHelper mUncaughtExceptionHelper;
    @Inject
    WarningFactory mWarningFactory;
    @Inject
    WifiConnectionStateListener mWifiConnectionStateListener;
    @Inject
    Provider<ActivityStateHandler> mActivityStateHandlerProvider;
    private Application application;
    private ObjectGraph objectGraph;
    private boolean initialized;

    static {
        contactsPath = Environment.getExternalStorageDirectory().toString()
                + "/com.vcast.mediamanager/contacts/";
    }

    public SyncDrive() {
        this.initialized = false;
    }

    public final void initialize(Application args) {
        this.application = args;
        applicationInstance = args;
        // The graph is built from SyncDriveModule with this instance, and injection must finish
        // before any @Inject field below is used.
        this.objectGraph = ObjectGraph.create(new Object[] { new SyncDriveModule(this.application, this)});
        this.objectGraph.inject(this);
        new SyncDrive$1(this, this.mLog).execute(new Void[0]);
        // Logcat output is on when bit 0x2 of the application info flags is set or the debug
        // property log.to.logcat is true, which defaults to false.
        this.mLog.setLogcatEnabled((this.application.getApplicationInfo().flags & 2) != 0
                || this.mDebugProperties.getBoolean("log.to.logcat", false));
        String countlyKey = this.mResources.getString(R.string.countly_app_key);
        // An empty Countly key selects the data-collector implementation and skips Countly
        // configuration entirely.
        if (TextUtils.isEmpty(countlyKey)) {
            this.mInstrumentationManager.setImplementation(new DataCollectorImplementation());
        } else {
            this.mInstrumentationManager.setImplementation(new CountlyImplementation());
            // A missing boolean resource throws here; the failure is only logged and configuration
            // continues.
            try {
                Countly.sharedInstance().a(this.mResources.getBoolean(R.bool.countly_disable_update_session_requests));
            } catch (Exception e) {
                this.mLog
                        .debug("application.SyncDrive",
                                "no boolean value for countly disable update session requests");
            }
            this.mInstrumentationManager.configure(new CountlyConfiguration(this.application
                    .getApplicationContext(), countlyKey), this.mLog);
        }
        // Forces the cached permanent-menu-key flag of ViewConfiguration to false through
        // reflection, so hasPermanentMenuKey reports false; any reflection failure is ignored and
        // startup continues.
        try {
            ViewConfiguration sViewConfigObj = ViewConfiguration.get(this.application);
            Field sHasPermanentMenuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (sHasPermanentMenuKeyField != null) {
                sHasPermanentMenuKeyField.setAccessible(true);
                sHasPermanentMenuKeyField.setBoolean(sViewConfigObj, false);
            }
        } catch (Exception e2) {
        }
        // Three receivers of the Wi-Fi listener share the same connectivity action; onTerminate
        // unregisters each of them.
        this.application.registerReceiver(this.mWifiConnectionStateListener.firstReceiver(), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        this.application.registerReceiver(this.mWifiConnectionStateListener.secondReceiver(), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        this.application.registerReceiver(this.mWifiConnectionStateListener.thirdReceiver(), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        IntentFilter filter = new IntentFilter("android.intent.action.TIME_SET");
        filter.addAction("android.intent.action.TIMEZONE_CHANGED");
        // Kept in a field so onTerminate can unregister it and clear it.
        this.timeChangeReceiver = new TimeChangeReceiver();
        this.application.getApplicationContext().registerReceiver(this.timeChangeReceiver, filter);
        // Both trackers register their own receivers here and are released by forget in
        // onTerminate.
        this.mConnectivityState.listen();
        this.mTelephonyState.listen();
        this.mLog.debug("application.SyncDrive", "onCreate()");
        this.mTimeChange.initialize();
        this.mApiConfigManager.setConfigName(this.application.getString(R.string.api_config_name));
        this.mClient.setUserAgent(buildUserAgent());
        // The new handler is given the previous default handler along with this object and the
        // preference and config dependencies.
        Thread.setDefaultUncaughtExceptionHandler(new ApplicationUncaughtExceptionHandler(Thread
                .getDefaultUncaughtExceptionHandler(), this, this.mPreferencesEndPoint, this.mApiConfigManager));
        int isBackupRunning = this.mPreferencesEndPoint.getInt("backup_status");
        int isMMBackupRunning = this.mPreferencesEndPoint.getInt("mm_backup_status");
        int isContactBackupRunning = this.mPreferencesEndPoint.getInt("contacts_backup_status");

        // When the backup status is non-zero and no initial_sync_key exists, the key is created
        // with 0; a status of 0 or an existing key leaves it alone.
        if (!(isBackupRunning == 0 || this.mPreferencesEndPoint.getPreferences().contains("initial_sync_key"))) {
            this.mPreferencesEndPoint.putLong("initial_sync_key", 0L);
            this.mLog.debug("application.SyncDrive", "update INITIAL_SYNC_KEY, status: %d", Integer.valueOf(isBackupRunning));
        }

        // A stored status of 1 (in progress, per the log text) found at startup is rewritten to 3
        // (error); the media and contacts statuses below follow the same rule.
        if (isBackupRunning == 1) {
            this.mLog.debug("application.SyncDrive", "Stuck BACKUP_STATUS detected! Resetting BACKUP_STATUS_IN_PROGRESS to BACKUP_STATUS_ERROR");
            this.mPreferencesEndPoint.putInt("backup_status", 3);
        } else {
            this.mLog.debug("application.SyncDrive", "Valid BACKUP_STATUS detected: %d"
                    , Integer.valueOf(isBackupRunning));
        }

        if (isMMBackupRunning == 1) {
            this.mLog.debug("application.SyncDrive", "Stuck MM_BACKUP_STATUS detected! Resetting BACKUP_STATUS_IN_PROGRESS to BACKUP_STATUS_ERROR");
            this.mPreferencesEndPoint.putInt("mm_backup_status", 3);
        }

        if (isContactBackupRunning == 1) {
            this.mLog.debug("application.SyncDrive", "Stuck CONTACT_BACKUP_STATUS detected! Resetting CONTACT_BACKUP_IN_PROGRESS to BACKUP_STATUS_ERROR");
            this.mPreferencesEndPoint.putInt("contacts_backup_status", 3);
        }

        try {
            int versionCode = this.mPackageNameHelper.getVersionCode();
            // A missing stored code reads as -1, so this runs on first launch and on any change,
            // e.g. stored 41 and current 42; it flags a contacts sync after upgrade, clears the
            // crash flag, sets state RUNNING and, for a logged-in user, calls updateNabAuthStatus.
            if (versionCode != this.mPreferencesEndPoint.getInt("app_version_code", -1)) {
                this.application.getSharedPreferences("ch_prefs", 0).edit().putBoolean("sync_contacts_after_upgrade", true).commit();
                this.mPreferencesEndPoint.putBoolean("applicationCrashed", false);
                this.mApiConfigManager.setApplicationState(ApplicationState.RUNNING);
                if (this.mAuthenticationStorage.isLoggedIn()) {
                    this.mPreferenceManager.updateNabAuthStatus(true);
                    this.mLog.debug("application.SyncDrive", "update nabAuthStatus and RESTORE_NOTIFICATION_CHECK_ATTEMPTED for already logged in user");
                }
            }
            // Stored on every successful pass so the next start compares against this version; an
            // exception from getVersionCode skips both the upgrade steps and this write.
            this.mPreferencesEndPoint.putInt("app_version_code", versionCode);
        } catch (Exception e3) {
            this.mLog.debug("application.SyncDrive", "ex: %s", e3, new Object[0]);
        }

        boolean result;
        File folder = new File(contactsPath);
        // Provisioning is judged by the NAB state when the nab_auth resource is true, otherwise by
        // the login state.
        if (this.mResources.getBoolean(R.bool.nab_auth)) {
            result = this.mNabUtil.isStateProvisioned();
        } else {
            result = this.mAuthenticationStorage.isLoggedIn();
        }
        this.mLog.debug("application.SyncDrive", "isProvisioned: nabAuth=%b, result=%b", Boolean.valueOf(
                this.mResources.getBoolean(R.bool.nab_auth)),
                Boolean.valueOf(result));
        // The thread starts only when the user is not provisioned and the contacts folder exists.
        if (!result && folder.exists()) {
            new SyncDrive$2(this).start();
        }

        // OTG support is initialized only when the otg_enabled resource is true; exitApplication
        // checks the same flag.
        if (this.application.getResources().getBoolean(R.bool.otg_enabled)) {
            OTGManager.initialize(this.application.getApplicationContext(), this.mLog, null);
        }

        this.mUncaughtExceptionHelper.initialize();
    }

    /**
     * Uses the graph built by initialize, so calling it earlier fails on a null graph.
     */
    public final void inject(Object obj) {
        this.objectGraph.inject(obj);
    }

    @SuppressLint("StringFormatMatches")
    private String buildUserAgent() {
        // Stays null if the package lookup fails, and that null is then passed to the format
        // string.
        String appVersion = null;
        try {
            PackageInfo info = this.application.getPackageManager().getPackageInfo(
                    this.application.getPackageName(), 0);
            appVersion = info.versionName;
            this.mLog.debug("application.SyncDrive", "client=%s, versionCode=%d",
                    this.application.getString(R.string.client_name), Integer.valueOf(info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String osLocale = Locale.getDefault().toString();
        StringBuilder osVersion = new StringBuilder("Android");
        if (this.application.getResources().getBoolean(R.bool.user_agent_include_os_version)) {
            osVersion.append(" ").append(Build.VERSION.RELEASE);
        }
        StringBuilder deviceString = new StringBuilder().append(Build.MANUFACTURER).append("/");
        String model = Build.MODEL;
        // Model falls back to DEVICE and then PRODUCT when empty; e.g. MANUFACTURER Maker with
        // empty MODEL and DEVICE d1 gives Maker/d1.
        if (model.length() == 0) {
            model = Build.DEVICE;
            if (model.length() == 0) {
                model = Build.PRODUCT;
            }
        }
        // Arguments are the version name, default locale, Android plus an optional release, and
        // manufacturer/model, in that order into the user_agent_format resource.
        String userAgent = this.application.getString(R.string.user_agent_format, appVersion, osLocale, osVersion,
                deviceString.append(model));
        this.mLog.debug("application.SyncDrive", userAgent);
        return userAgent;
    }

    public final void onTerminate() {
        this.mLog.debug("application.SyncDrive", "onTerminate()");
        this.mTelephonyState.forget();
        this.mConnectivityState.forget();
        this.application.getApplicationContext().unregisterReceiver(this.mWifiConnectionStateListener.firstReceiver());
        this.application.getApplicationContext().unregisterReceiver(this.mWifiConnectionStateListener.secondReceiver());
        this.application.getApplicationContext().unregisterReceiver(this.mWifiConnectionStateListener.thirdReceiver());
        // The null check and reset let a repeated onTerminate skip this receiver.
        if (this.timeChangeReceiver != null) {
            this.application.getApplicationContext().unregisterReceiver(this.timeChangeReceiver);
            this.timeChangeReceiver = null;
        }
        // Storage shuts down after the receivers are unregistered, and notifications are cancelled
        // last.
        this.mDataStorage.shutdown("application.SyncDrive", this.mApiConfigManager.getStorageSetting());
        cancelNotifications();
    }

    public static void exitApplication(Context context) {
        // OTG teardown and the Mct thread stop happen only when otg_enabled is true; the transfer
        // stop and both broadcasts run in every case.
        if (applicationInstance.getResources().getBoolean(R.bool.otg_enabled)) {
            if (OTGManager.isActive()) {
                // The manager returned by initialize with null arguments is released only if
                // non-null.
                OTGManager mOTGManager = OTGManager.initialize(null,
                        null, null);
                if (mOTGManager != null) {
                    mOTGManager.release();
                }
            }
            Mct.getInstance().stopThreads();
            OTGManager.removeSourceResponderFolders();
        }
        MctLauncherWrapper.getInstance().stopTransfer();
        // The exit broadcast carries the app's own action string, followed by an update broadcast
        // through MctUpdateBroadcast.
        context.sendBroadcast(new Intent("com.bridato.syncdrive.android.ui.ACTION_APPLICATION_EXIT"));
        MctUpdateBroadcast.send(context, 2, null, null, null);
    }

    @Override
    public final void cancelNotifications() {
        ((NotificationManager)this.application.getSystemService("notification")).cancelAll();
    }

    public final void restartSync() {
        // Clears the stop flag and re-enables storage before setting STARTING and calling start();
        // storage is only switched on here, never off.
        this.mApiConfigManager.setStopped(false);
        if (!this.mDataStorage.enabled) {
            this.mDataStorage.enabled = true;
        }
        this.mApiConfigManager.setApplicationState(ApplicationState.STARTING);
        this.mApiConfigManager.start();
    }
}
