package com.bridato.syncdrive.android.model.configuration;

import android.content.Context;

import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater.ConfigChangedType;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's configuration from the app-config server, whose answer for this client ships with the
 * app as the raw resource named by setConfigName (a properties file: "client.*" keys for the app,
 * "carrier.*" keys for the carrier). Also keeps the app's run state across runs.
 */
@Singleton
public class ApiConfigManager {

    static final String APPLICATION_STATE = "application_state";
    static final String CONFIG_FETCH_TIME = "config_fetch_time";

    private final Context context;
    private final PreferencesEndPoint preferencesEndPoint;
    private final Log log;
    private String configName;
    private Properties config = new Properties();
    private ConfigChangedType changedType = ConfigChangedType.NONE;
    private boolean stopped;
    private boolean started;

    @Inject
    public ApiConfigManager(Context context, PreferencesEndPoint preferencesEndPoint, Log log) {
        this.context = context;
        this.preferencesEndPoint = preferencesEndPoint;
        this.log = log;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    /** Fetches the configuration, unless stopped. Until then the app's start-up is still due. */
    public void start() {
        log.debug("ApiConfigManager", "start(): stopped=%b", stopped);
        if (!stopped) {
            fetchConfig();
            started = true;
        }
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /** True until start() has fetched the configuration in this process. */
    public boolean isStartupRequired() {
        return !started;
    }

    /** Fetches the configuration again, notes what changed and when it was fetched. */
    public void fetchConfig() {
        Properties fetched = new Properties();
        try {
            InputStream in = context.getResources().openRawResource(
                    context.getResources().getIdentifier(configName, "raw", context.getPackageName()));
            try {
                fetched.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            log.error("ApiConfigManager", "cannot read the configuration %s", e, configName);
            return;
        }
        boolean clientChanged = changed(fetched, "client.");
        boolean carrierChanged = changed(fetched, "carrier.");
        if (clientChanged) {
            changedType = carrierChanged ? ConfigChangedType.CARRIER_AND_CLIENT : ConfigChangedType.CLIENT;
        } else {
            changedType = carrierChanged ? ConfigChangedType.CARRIER : ConfigChangedType.NONE;
        }
        config = fetched;
        preferencesEndPoint.putLong(CONFIG_FETCH_TIME, System.currentTimeMillis());
        log.debug("ApiConfigManager", "fetched %s: %s", configName, changedType);
    }

    private boolean changed(Properties fetched, String prefix) {
        for (String key : fetched.stringPropertyNames()) {
            if (key.startsWith(prefix) && !fetched.getProperty(key).equals(config.getProperty(key))) {
                return true;
            }
        }
        for (String key : config.stringPropertyNames()) {
            if (key.startsWith(prefix) && fetched.getProperty(key) == null) {
                return true;
            }
        }
        return false;
    }

    /** The parts of the configuration the last fetch changed. */
    public ConfigChangedType getConfigChangedType() {
        return changedType;
    }

    /** When the configuration was last fetched (System.currentTimeMillis()), or -1 if never. */
    public long getConfigFetchTime() {
        return preferencesEndPoint.getPreferences().getLong(CONFIG_FETCH_TIME, -1L);
    }

    /** Kept across runs; written with commit, because the crash handler sets it as the process ends. */
    public void setApplicationState(ApplicationState state) {
        log.debug("ApiConfigManager", "setApplicationState(%s)", state);
        preferencesEndPoint.getPreferences().edit().putString(APPLICATION_STATE, state.name()).commit();
    }

    public ApplicationState getApplicationState() {
        String state = preferencesEndPoint.getString(APPLICATION_STATE);
        return state == null ? ApplicationState.RUNNING : ApplicationState.valueOf(state);
    }

    /** The lowest app version that may still run; an older one must be upgraded. */
    public String getMandatoryVersion() {
        return config.getProperty("client.mandatory_version");
    }

    public String getOptionalVersion() {
        return config.getProperty("client.optional_version");
    }

    public String getAppUpgradeUrl() {
        return config.getProperty("client.upgrade_url");
    }

    /** Whether the app builds the menu item views itself (RootActivity.onCreateView). */
    public boolean isMenuItemViewsEnabled() {
        return Boolean.parseBoolean(config.getProperty("client.menu_item_views"));
    }

    public boolean isPermissionsRequired() {
        return Boolean.parseBoolean(config.getProperty("carrier.permissions_required"));
    }

    public boolean isRestrictedContentEnabled() {
        return Boolean.parseBoolean(config.getProperty("carrier.restricted_content"));
    }

    public boolean isSystemDataTransferDisabled() {
        return Boolean.parseBoolean(config.getProperty("carrier.system_data_transfer_disabled"));
    }

    /** Where the app's data is stored ("external": the shared storage). */
    public String getStorageSetting() {
        return config.getProperty("client.storage");
    }
}
