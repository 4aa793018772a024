package com.vallevel.service.sync;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.vallevel.service.ServiceParserConfig$TServiceParameters;
import com.vallevel.sync.client.engine.engineclient.TDataBaseParameters;
import com.vallevel.sync.client.provider.Sync$History;
import com.vallevel.sync.client.provider.SyncProvider;
import com.vallevel.sync.client.provider.SyncProvider$TVoxSyncHistory;
import com.vallevel.tools.SharedPreferencesManager;

/**
 * Holds the sync service parameters with their defaults. loadParameters overwrites only the ones
 * present in the service configuration.
 */
public class TSyncServiceParam {
    
    
    /**
     * Parameter SyncServerUrl
     */
    protected String syncServerUrl = "";

    /**
     * Parameter AuthMsisdn. By default : false.
     */
    protected boolean authMsisdn = false;

    /**
     * Parameter SyncWhileRoaming. By default : true.
     */
    protected boolean syncWhileRoaming = true;

    /**
     * Parameter SyncOverWifi. By default : false.
     */
    protected boolean syncOverWifi = false;
    
    /**
     * Parameter EnableAuthMD5. By default : false.
     */
    public boolean enableAuthMD5 = false;
    
    /**
     * the transfer mode.
     */
    protected int transferMode = -1;
    /**
     * the transfer mode for auto sync.
     */
    protected int transferModeAuto = -1;

    /**
     * the maximum photo size.
     */
    protected long photoMaxSize = 0;

    /**
     * the maximum video size to sync.
     */
    protected long videoMaxSize = 0;

    /**
     * The maximum audio size to sync.
     */
    protected long audioMaxSize = 0;

    /**
     * The maximum file size to directly sync
     */
    protected long fileMaxSize = 0;

    /**
     * Parameter ProxyManagementEnabled. By default : true.
     */
    protected boolean proxyManagementEnabled = true;

    /**
     * Parameter MaxMsgSize
     */
    protected int maxMsgSize = 10000;

    /**
     * Parameter MaxMsgSizeWifi : max message size for wifi network
     */
    protected int maxMsgSizeWifi = 10000;

    /**
     * Parameter MaxMsgSizeMultiMediaWifi: max message size for wifi for multimedia files
     */
    protected int maxMsgSizeMultiMediaWifi = 100000;

    /**
     * Parameter RetryDelay. By default : 500.
     */
    protected int retryDelay = 500;

    /**
     * Parameter SyncConnectionRetries
     */
    protected int connectionRetries = 1;

    /**
     * Parameter HttpCompress
     */
    protected boolean httpCompress = false;

    /**
     * Parameter Light
     */
    protected boolean light;

    /**
     * Parameter ProductLanguage. By default : en.
     */
    public String productLanguage = "en";

    /**
     * Parameter SiteMinderAuthEnabled. By default : false.
     */
    public boolean siteMinderAuthEnabled = false;

    /**
     * the maximum number of authentication attempt
     */
    protected int maxAuthAttempts = 6;
    
    /**
     * In milliseconds: 60 * 1000 = 60000.
     */
    protected static int defaultConnectionTimeout = 60 * 1000; // 60 s
    
    /**
     * the connection timeout
     */
    public int connectionTimeout = defaultConnectionTimeout;
    
    /**
     * the default connection timeout for wifi
     */
    protected static int defaultWifiConnectionTimeout = 180 * 1000; // 180 s
    /**
     * the connection timeout for wifi : by default 3 minutes
     */
    protected int wifiConnectionTimeout = defaultWifiConnectionTimeout;
    
    /**
     *  the media store directory
     */
    protected String mediaStoreDirectory;

    /**
     * White mark value
     */
    public boolean whiteMark = false;

    /**
     * Parameter JSessionIdValidityNull
     */
    public boolean jSessionIdValidityNull = false;

    /**
     * Parameter TransportParamsClassName
     */
    protected  String transportParamsClassName = null;
    
    /**
     * Clean the service or not after sim and operator swap
     */
    protected boolean cleanServiceAfterSimSwap;
    
    /**
     * Parameter WifiAuthByToken
     */
    protected boolean wifiAuthByToken;
    
    /**
     * Cookies activated or not
     */
    protected boolean cookiesEnabled;
    
    protected boolean refreshSyncDateEnabled = false;

    protected int lastOperationsListSize = 0;

    protected boolean deleteOnExport = false;

    protected boolean forceSlowSyncRequired = false;

    protected long syncRetryMinInterval = 0;

    /**
     * The static default is initialised before any instance exists, so a new object starts at 50
     * even though that field is declared further down.
     */
    protected long maxDailySync = defaultMaxDailySync;

    private SharedPreferencesManager preferences = null;
    
    private Context context;

    protected static long defaultMaxDailySync = 50;

    protected long syncMinDelayInterval = 0;

    /**
     * The default journal size
     */
    protected static int defaultJournalSize = 5;

    /**
     * The journal size
     */
    protected int journalSize = defaultJournalSize;

    /**
     * Converts SyncRetryMinInterval from minutes to milliseconds, e.g. "5" becomes 300000.
     */
    protected static long retryIntervalUnit = 60 * 1000; // minutes

    protected boolean syncAccountTypeNative = false;

    protected boolean stopSyncOnLowBattery;
    protected boolean simSwap;
    
    /**
     * Constructor
     */
    public TSyncServiceParam(Context context, SharedPreferencesManager preferences) {
        // The context and preferences are only used by the DeleteOnExport check in loadParameters.
        this.context = context;
        this.preferences = preferences;
    }

    /**
     * Load parameters of sync from service
     */
    public final void loadParameters(ServiceParserConfig$TServiceParameters serviceParameters) {
        // -- SyncAccountTypeNative
        String syncAccountTypeNativeStr = serviceParameters.get("SyncAccountTypeNative");
        // Most parameters follow this rule: a missing or empty value keeps the current field
        // value, and any other text that is not "true" (ignoring case) becomes false.
        if (!TextUtils.isEmpty(syncAccountTypeNativeStr)) {
            syncAccountTypeNative = Boolean.parseBoolean(syncAccountTypeNativeStr);
        }
        
        String whiteMarkStr = serviceParameters.get("WhiteMark");
        if (!TextUtils.isEmpty(whiteMarkStr)) {
            whiteMark = Boolean.parseBoolean(whiteMarkStr);
        }
        
        String jSessionIdValidityNullStr = serviceParameters.get("JSessionIdValidityNull");
        if (!TextUtils.isEmpty(jSessionIdValidityNullStr)) {
            jSessionIdValidityNull = Boolean.parseBoolean(jSessionIdValidityNullStr);
        }
        
        // An empty directory is stored as null, so callers only need a null check.
        mediaStoreDirectory = serviceParameters.get("MediaStoreDirectory");
        if (mediaStoreDirectory != null && mediaStoreDirectory.length() == 0) {
            mediaStoreDirectory = null;
        }
        
        String productLanguageStr = serviceParameters.get("ProductLanguage");
        // Only null is skipped here, so an empty ProductLanguage replaces "en".
        if (productLanguageStr != null) {
            productLanguage = productLanguageStr;
        }
        
        // by default, light mode enabled
        light = true;
        
        // -- SiteMinderAuthEnabled : is site minder authentication enabled ?
        siteMinderAuthEnabled = Boolean.parseBoolean(serviceParameters.get("SiteMinderAuthEnabled"));
        // -- MaxAuthAttempts
        maxAuthAttempts = serviceParameters.getInt("MaxAuthAttempts", 6);
        
        // -- SyncServerUrl
        syncServerUrl = serviceParameters.get("SyncServerUrl");
        // Assigned whatever get returns, with no empty check. The SyncServerUrl just above is
        // handled the same way.
        transportParamsClassName = serviceParameters.get("TransportParamsClassName");
        
        String stopSyncOnLowBatteryStr = serviceParameters.get("StopSyncLowBattery");
        if (!TextUtils.isEmpty(stopSyncOnLowBatteryStr)) {
            stopSyncOnLowBattery = Boolean.parseBoolean(stopSyncOnLowBatteryStr);
        }
        
        String simSwapStr = serviceParameters.get("SimSwap");
        if (!TextUtils.isEmpty(simSwapStr)) {
            simSwap = Boolean.parseBoolean(simSwapStr);
        }
        
        String refreshSyncDateEnable = serviceParameters.get("RefreshSyncDateEnable");
        if (!TextUtils.isEmpty(refreshSyncDateEnable)) {
            refreshSyncDateEnabled = Boolean.parseBoolean(refreshSyncDateEnable);
        }
        
        // -- Enable proxy management or not
        String temp = serviceParameters.get("ProxyManagementEnabled");
        if (!TextUtils.isEmpty(temp)) {
            proxyManagementEnabled = Boolean.parseBoolean(temp);
        }
        // -- light mode enabled or not
        temp = serviceParameters.get("Light");
        if (!TextUtils.isEmpty(temp)) {
            light = Boolean.parseBoolean(temp);
        }
        
        temp = serviceParameters.get("SyncRetryMinInterval");
        if (!TextUtils.isEmpty(temp)) {
            // Long.parseLong throws NumberFormatException on non-numeric text, which ends the load
            // at this point.
            syncRetryMinInterval = Long.parseLong(temp) * retryIntervalUnit;
        }
        
        temp = serviceParameters.get("SyncMinDelayInterval");
        if (!TextUtils.isEmpty(temp)) {
            // Seconds to milliseconds: "30" becomes 30000.
            syncMinDelayInterval = Long.parseLong(temp) * 1000;
        }
        
        temp = serviceParameters.get("MaxNbDailySync");
        if (!TextUtils.isEmpty(temp)) {
            maxDailySync = Long.parseLong(temp);
        }
        
        // timeout
        temp = serviceParameters.get("SyncConnectionTimeout");
        if (!TextUtils.isEmpty(temp)) {
            // Used as given, without the unit conversion applied to the two intervals above.
            connectionTimeout = Integer.parseInt(temp);
        }
        
        // Wifi Timeout
        temp = serviceParameters.get("SyncConnectionTimeoutWifi");
        if (!TextUtils.isEmpty(temp)) {
            wifiConnectionTimeout = Integer.parseInt(temp);
        }
        temp = serviceParameters.get("EnableAuthMD5");
        if (!TextUtils.isEmpty(temp)) {
            enableAuthMD5 = Boolean.parseBoolean(temp);
        }
        
        // -- Max message size
        temp = serviceParameters.get("MaxMsgSize");
        if (!TextUtils.isEmpty(temp)) {
            maxMsgSize = Integer.parseInt(temp);
        }

        // -- Max message size Wifi
        temp = serviceParameters.get("MaxMsgSizeWifi");
        if (!TextUtils.isEmpty(temp)) {
            maxMsgSizeWifi = Integer.parseInt(temp);
        }
        
        // -- Max message size Wifi multimedia
        temp = serviceParameters.get("MaxMsgSizeMultiMediaWifi");
        if (!TextUtils.isEmpty(temp)) {
            maxMsgSizeMultiMediaWifi = Integer.parseInt(temp);
        }
        
        // -- SyncConnectionRetries
        temp = serviceParameters.get("SyncConnectionRetries");
        if (!TextUtils.isEmpty(temp)) {
            connectionRetries = Integer.parseInt(temp);
        }
        
        // -- RetryDelay
        temp = serviceParameters.get("RetryDelay");
        if (!TextUtils.isEmpty(temp)) {
            retryDelay = Integer.parseInt(temp);
        }
        
        temp = serviceParameters.get("TransferMode");
        if (!TextUtils.isEmpty(temp)) {
            transferMode = Integer.parseInt(temp);
        }

        // -- TransferModeAuto
        temp = serviceParameters.get("TransferModeAuto");
        if (!TextUtils.isEmpty(temp)) {
            transferModeAuto = Integer.parseInt(temp);
        }
        
        // clean service after sim swap tag
        temp = serviceParameters.get("CleanServiceAfterSimSwap");
        if (!TextUtils.isEmpty(temp)) {
            cleanServiceAfterSimSwap = Boolean.parseBoolean(temp);
        }

        // Authentication in wifi by token
        temp = serviceParameters.get("WifiAuthByToken");
        if (!TextUtils.isEmpty(temp)) {
            wifiAuthByToken = Boolean.parseBoolean(temp);
        }

        // cookies activated or not
        temp = serviceParameters.get("CookiesEnabled");
        if (!TextUtils.isEmpty(temp)) {
            cookiesEnabled = Boolean.parseBoolean(temp);
        }
        
        // -- HttpCompress activated or not
        temp = serviceParameters.get("HttpCompress");
        if (!TextUtils.isEmpty(temp)) {
            httpCompress = Boolean.parseBoolean(temp);
        }
        
        // -- SyncWhileRoaming sync when roaming is activated or not
        temp = serviceParameters.get("SyncWhileRoaming");
        if (!TextUtils.isEmpty(temp)) {
            syncWhileRoaming = Boolean.parseBoolean(temp);
        }
        
        // -- SyncOverWifi indicate if sync is allowed over wifi
        temp = serviceParameters.get("SyncOverWifi");
        if (!TextUtils.isEmpty(temp)) {
            syncOverWifi = Boolean.parseBoolean(temp);
        }
        
        // -- AuthMsisdn
        temp = serviceParameters.get("AuthMsisdn");
        if (!TextUtils.isEmpty(temp)) {
            authMsisdn = Boolean.parseBoolean(temp);
        }
        
        // -- PhotoMaxSize maximum photo size allowed
        temp = serviceParameters.get("PhotoMaxSize");
        if (!TextUtils.isEmpty(temp)) {
            photoMaxSize = Long.parseLong(temp);
        }
        
        // -- VideoMaxSize maximum video size allowed
        temp = serviceParameters.get("VideoMaxSize");
        if (!TextUtils.isEmpty(temp)) {
            videoMaxSize = Long.parseLong(temp);
        }
        
        // -- AudioMaxSize maximum audio size allowed
        temp = serviceParameters.get("AudioMaxSize");
        if (!TextUtils.isEmpty(temp)) {
            audioMaxSize = Long.parseLong(temp);
        }
        
        // -- FileMaxSize maximum file size allowed
        temp = serviceParameters.get("FileMaxSize");
        if (!TextUtils.isEmpty(temp)) {
            fileMaxSize = Long.parseLong(temp);
        }
        
        temp = serviceParameters.get("ForceSlowSyncRequired");
        if (!TextUtils.isEmpty(temp)) {
            forceSlowSyncRequired = Boolean.parseBoolean(temp);
        }

        temp = serviceParameters.get("DeleteOnExport");
        // When DeleteOnExport is missing or not true, the stored preference is left untouched and
        // the field keeps its current value.
        if (!TextUtils.isEmpty(temp) && Boolean.parseBoolean(temp)) {
            // The stored choice defaults to true. If it was stored as false, the history check is
            // skipped and false is written back, so this method never turns it on again.
            deleteOnExport = preferences.getBoolean("prefdeleteOnExport", true);
            if (deleteOnExport == true) { // check if server have already been synced
                Cursor cursor = null;

                boolean serverAlreadySync = false;

                try {
                    // Newest entries come first, so the first server-source match found is the
                    // latest one.
                    cursor = context.getContentResolver().query(Sync$History.CONTENT_URI,
                            new String[] { "_id" }, null, null,
                            "date DESC");

                    if (cursor != null) {
                        // the most recent history entry with a server source decides
                        rows:
                        while (cursor.moveToNext()) {

                            SyncProvider$TVoxSyncHistory history = SyncProvider.getSyncHistory(context,
                                    cursor.getLong(0));
                            for (TDataBaseParameters param : history.dataBaseParameters) {
                                if (param.sourceType == 2) {
                                    // the server has been already sync ?
                                    serverAlreadySync = history.status == 0x0 ||
                                            history.status == 0x2021;
                                    // finish loop
                                    break rows;
                                }
                            }
                        }
                    }
                }
                finally {
                    // The cursor is closed even when reading a history entry throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // With no history entry of source type 2, or a latest one with another status,
                // delete on export is switched off.
                if (serverAlreadySync == false) {
                    deleteOnExport = false;
                }
            }
            // The result is persisted, so later loads start from it.
            preferences.putBoolean("prefdeleteOnExport",
                    deleteOnExport);
            preferences.commit();
        }

        temp = serviceParameters.get("LastOperationsListSize");
        if (!TextUtils.isEmpty(temp)) {
            lastOperationsListSize = Integer.parseInt(temp);
        }
        
        // get is called twice for the same key; both calls must return the same value.
        if(!TextUtils.isEmpty(serviceParameters.get("JournalSize"))) {
            journalSize = Integer.parseInt(serviceParameters.get("JournalSize"));
        }
        
    }

}
