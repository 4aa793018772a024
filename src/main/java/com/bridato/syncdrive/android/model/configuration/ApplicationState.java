package com.bridato.syncdrive.android.model.configuration;

/**
 * The app's run state, kept by ApiConfigManager.
 */
public enum ApplicationState {
    STARTING,
    RUNNING,
    EXITING,
    CRASHED
}
