package com.vallevel.tools.device;

import android.os.Build;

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
}
