package com.vallevel.tools;

import android.os.Build;

/**
 * The Android version the SDK runs on.
 */
public class VersionTools
{
    public static int getApiLevel()
    {
        return Build.VERSION.SDK_INT;
    }
}
