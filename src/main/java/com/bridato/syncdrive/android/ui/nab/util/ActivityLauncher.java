package com.bridato.syncdrive.android.ui.nab.util;

import android.app.Activity;
import android.content.Intent;

import com.bridato.syncdrive.android.ui.permission.PermissionActivity;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Opens the app's shared screens from any screen.
 */
@Singleton
public class ActivityLauncher {

    @Inject
    public ActivityLauncher() {
    }

    /**
     * Opens the permission screen for one of its permission sets (PermissionActivity.SET_*); the
     * activity gets its answer in onActivityResult with the request code.
     */
    public void launchPermissionActivity(Activity activity, int requestCode, int permissionSet, boolean requestAll) {
        Intent intent = new Intent(activity, PermissionActivity.class);
        intent.putExtra(PermissionActivity.EXTRA_PERMISSION_SET, permissionSet);
        intent.putExtra(PermissionActivity.EXTRA_REQUEST_ALL, requestAll);
        activity.startActivityForResult(intent, requestCode);
    }
}
