package com.vallevel.tools;

import android.util.Log;

import com.vallevel.app.CoreConfig;

/**
 * The SDK creates its components from class names written in XML, so its classes must keep their
 * names in the build. check() logs an error when they were renamed.
 */
public class CheckObfuscation
{
    public static void check()
    {
        if (!CheckObfuscation.class.getName().equals("com.vallevel.tools.CheckObfuscation"))
        {
            Log.e(CoreConfig.LOG_TAG, "CheckObfuscation - the SDK classes are obfuscated: components named in XML will not load");
        }
    }
}
