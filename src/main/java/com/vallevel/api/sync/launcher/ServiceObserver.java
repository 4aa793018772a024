package com.vallevel.api.sync.launcher;

/**
 * Hears the SDK's service start and stop.
 */
public interface ServiceObserver
{
    void onServiceStarted();

    void onServiceStopped();
}
