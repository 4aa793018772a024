package com.vallevel.tools.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Facts about the device, matched against the manufacturer and model of the account
 * configuration.
 */
public class DeviceTools
{
    public static String getManufacturer()
    {
        return Build.MANUFACTURER;
    }

    public static String getModel()
    {
        return Build.MODEL;
    }

    /**
     * The value without surrounding blanks; "" for null.
     */
    public static String clean(String value)
    {
        return value == null ? "" : value.trim();
    }

    /**
     * The id of this device (Settings.Secure.ANDROID_ID), sent as the device agent's deviceId.
     */
    public static String getDeviceId(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The key this app asks the device key with: its package and the device id.
     */
    public static String getVoxKey(Context context)
    {
        return context.getPackageName() + ":" + getDeviceId(context);
    }
}
