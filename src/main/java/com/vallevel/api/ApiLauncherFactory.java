package com.vallevel.api;

import android.content.Context;

import com.vallevel.service.DeviceServiceApi;

/**
 * Entry point of the SDK's API.
 */
public class ApiLauncherFactory
{
    /**
     * Closes the SDK instance; with stopService the SDK's DeviceService is told that the caller
     * is gone, so it stops once idle unless a component needs to run in background.
     */
    public static void closeInstance(Context context, boolean stopService) throws ApiException
    {
        if (stopService)
        {
            DeviceServiceApi.sendCommand(context, "root", "com.vallevel.service.COMMAND_ON_EXIT_UI");
        }
    }
}
