package com.vallevel.sync.client.devices;

import android.content.Context;

/**
 * Holds the application context for the SDK's device layer.
 */
public class DeviceFactory
{
    private static Context context;

    public static void init(Context ctx)
    {
        context = ctx.getApplicationContext();
    }
}
