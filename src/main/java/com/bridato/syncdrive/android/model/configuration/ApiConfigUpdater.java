package com.bridato.syncdrive.android.model.configuration;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Updates of the app's configuration: the kinds of change a fetch can bring (ApiConfigManager
 * tells the last one).
 */
@Singleton
public class ApiConfigUpdater {

    /** The parts of the configuration ("client.*" and "carrier.*" keys) the last fetch changed. */
    public enum ConfigChangedType {
        NONE,
        CARRIER,
        CLIENT,
        CARRIER_AND_CLIENT
    }

    @Inject
    public ApiConfigUpdater() {
    }
}
