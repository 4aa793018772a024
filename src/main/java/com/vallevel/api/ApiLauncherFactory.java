package com.vallevel.api;

import android.content.Context;
import android.content.Intent;

import com.vallevel.api.impl.ApiInstanceImpl;
import com.vallevel.service.DeviceServiceApi;

/**
 * Entry point of the SDK's API.
 */
public class ApiLauncherFactory
{
    private static ApiInstanceImpl sdkInstance;

    /**
     * Creates the app's SDK instance (once) and starts the SDK's service with these service-factory
     * and account configurations (XML resource ids).
     */
    public static synchronized void createInstance(Context context, int serviceFactoryId, int accountId) throws ApiException
    {
        if (sdkInstance == null)
        {
            sdkInstance = new ApiInstanceImpl(context, serviceFactoryId, accountId);
        }
        sdkInstance.start();
    }

    /**
     * Turns the SDK service's debug logs on or off.
     */
    public static void enableLogs(Context context, boolean enable) throws ApiException
    {
        Intent intent = new Intent();
        intent.setClassName(context, "com.vallevel.service.DeviceService");
        intent.putExtra("com.vallevel.service.name", "root");
        intent.putExtra("com.vallevel.service.command", "com.vallevel.service.COMMAND_LOGS");
        intent.putExtra("debuglog", enable);
        context.startService(intent);
    }

    public static synchronized ApiInstance getSDKInstance() throws ApiException
    {
        return sdkInstance;
    }

    /**
     * One of the SDK's APIs; createInstance must have been called.
     */
    public static synchronized Object getInstance(ApiInstanceKey key) throws ApiException
    {
        if (sdkInstance == null)
        {
            throw new ApiException("No SDK instance", null);
        }
        return sdkInstance.getInstance(key);
    }

    /**
     * Closes the SDK instance; with stopService the SDK's DeviceService is told that the caller
     * is gone, so it stops once idle unless a component needs to run in background, and the
     * instance is dropped (the next createInstance makes a new one).
     */
    public static synchronized void closeInstance(Context context, boolean stopService) throws ApiException
    {
        if (stopService)
        {
            DeviceServiceApi.sendCommand(context, "root", "com.vallevel.service.COMMAND_ON_EXIT_UI");
            sdkInstance = null;
        }
    }
}
