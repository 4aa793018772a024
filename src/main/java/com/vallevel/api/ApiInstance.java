package com.vallevel.api;

import com.vallevel.api.sync.launcher.ServiceObserver;

/**
 * The SDK instance of the app: it tells its observers when the SDK's service has started.
 */
public interface ApiInstance
{
    void registerServiceObserver(ServiceObserver observer) throws ApiException;

    void unregisterServiceObserver(ServiceObserver observer) throws ApiException;
}
