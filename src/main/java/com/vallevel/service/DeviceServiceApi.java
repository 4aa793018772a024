package com.vallevel.service;

import android.content.Context;
import android.content.Intent;

/**
 * Sends commands to the SDK's DeviceService.
 */
public class DeviceServiceApi
{
    /**
     * Starts DeviceService with the command for the named service component.
     */
    public static void sendCommand(Context context, String serviceName, String command)
    {
        Intent intent = new Intent();
        intent.setClassName(context, "com.vallevel.service.DeviceService");
        intent.putExtra("com.vallevel.service.name", serviceName);
        intent.putExtra("com.vallevel.service.command", command);
        context.startService(intent);
    }
}
