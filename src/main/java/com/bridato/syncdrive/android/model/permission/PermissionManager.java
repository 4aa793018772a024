/*
 * Checks permissions through PermissionUtil and requests them through ActivityCompat. A
 * PermissionRequest supplies both the permissions and the request code, and the activity's
 * onRequestPermissionsResult later receives that code. The activity can pass the answer back to
 * onRequestPermissionsResult here so that it is logged.
 */
package com.bridato.syncdrive.android.model.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.minonia.mct.utils.PermissionUtil;
import com.minonia.mct.utils.PermissionUtil$PermissionConstants;
import com.minonia.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Checks and requests the app's runtime permissions.
 */
@Singleton
public class PermissionManager {

    private final Context context;
    private final Log log;

    @Inject
    public PermissionManager(Context context, Log log) {
        this.context = context;
        this.log = log;
    }

    /** Whether every one of the permissions is granted. */
    public boolean isPermissionGranted(Activity activity, String... permissions) {
        // Checks against the activity it is given, not the stored context, so the caller picks the
        // context used for the check.
        return PermissionUtil.hasPermissions(activity, permissions);
    }

    public boolean hasContactsPermission() {
        // Uses the injected context, which SyncDriveModule provides as the Application, so no
        // activity is needed for this check.
        return PermissionUtil.hasPermissions(context, PermissionUtil$PermissionConstants.CONTACTS);
    }

    public boolean hasMessagesPermission() {
        return PermissionUtil.hasPermissions(context, PermissionUtil$PermissionConstants.MESSAGES);
    }

    public void requestPermission(Activity activity, PermissionRequest request) {
        // Returns at once; the user's answer arrives later in the activity's
        // onRequestPermissionsResult, carrying this request code.
        ActivityCompat.requestPermissions(activity, request.getPermissions(), request.getRequestCode());
    }

    /** Logs the user's answer to a request. */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Both lengths bound the loop, so unequal arrays cannot throw: with 3 permissions and 2
        // results, only 2 lines are logged.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            log.debug("PermissionManager", "%s: request %d, %s granted=%b", activity.getClass().getSimpleName(),
                    requestCode, permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
    }
}
