/*
 * Reads the version code of the app's own package, using the package name of the injected context.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.content.pm.PackageManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Facts about the app's own package.
 */
@Singleton
public class PackageNameHelper {

    private final Context context;

    @Inject
    public PackageNameHelper(Context context) {
        this.context = context;
    }

    /**
     * Flag 0 asks for no extra package details; NameNotFoundException goes to the caller.
     */
    public int getVersionCode() throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }
}
