package com.bridato.syncdrive.android.model.permission;

import android.Manifest;

/**
 * The runtime permissions the app asks for.
 */
public final class PermissionConstant {

    /** Storage: without either one, a crashed app shows the permission screen before it relaunches. */
    public static final String READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** Needed on both phones. */
    public static final String[] COMMON_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    /** The source reads the content. */
    public static final String[] SEND_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_CALL_LOG
    };

    /** The target also writes it. */
    public static final String[] RECEIVE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG
    };

    /** Either way (the landing screen asks before it knows the direction). */
    public static final String[] CONTENT_TRANSFER_PERMISSIONS = RECEIVE_PERMISSIONS;

    private PermissionConstant() {
    }
}
