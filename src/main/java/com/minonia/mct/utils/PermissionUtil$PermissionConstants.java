package com.minonia.mct.utils;

import android.Manifest;

/**
 * The permissions a content category needs, for PermissionUtil.hasPermissions.
 */
public class PermissionUtil$PermissionConstants {

    public static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS};
    public static final String[] MESSAGES = {Manifest.permission.READ_SMS};
}
