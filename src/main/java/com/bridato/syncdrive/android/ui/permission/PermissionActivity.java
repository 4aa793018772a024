package com.bridato.syncdrive.android.ui.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.bridato.syncdrive.android.model.permission.PermissionConstant;

import java.util.ArrayList;
import java.util.List;

/**
 * The permission screen: asks Android for a set of the app's runtime permissions and answers
 * RESULT_OK when all of them are granted, RESULT_CANCELED otherwise.
 */
public class PermissionActivity extends Activity {

    public static final String EXTRA_PERMISSION_SET = "permission_set";
    public static final String EXTRA_REQUEST_ALL = "request_all";
    /** The permissions of a transfer, either way. */
    public static final int SET_CONTENT_TRANSFER = 1;
    /** The permissions every start needs. */
    public static final int SET_COMMON = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getIntExtra(EXTRA_PERMISSION_SET, SET_COMMON) == SET_CONTENT_TRANSFER
                ? PermissionConstant.CONTENT_TRANSFER_PERMISSIONS : PermissionConstant.COMMON_PERMISSIONS;
        // Without request_all only the permissions not yet granted are asked for.
        List<String> asked = new ArrayList<String>();
        for (String permission : permissions) {
            if (getIntent().getBooleanExtra(EXTRA_REQUEST_ALL, true)
                    || ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                asked.add(permission);
            }
        }
        if (asked.isEmpty()) {
            setResult(RESULT_OK);
            finish();
        } else {
            ActivityCompat.requestPermissions(this, asked.toArray(new String[asked.size()]), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int result = grantResults.length == 0 ? RESULT_CANCELED : RESULT_OK;
        for (int grant : grantResults) {
            if (grant != PackageManager.PERMISSION_GRANTED) {
                result = RESULT_CANCELED;
            }
        }
        setResult(result);
        finish();
    }
}
