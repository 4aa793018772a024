/*
 * Click handler for the receive button: it marks receive mode in the activity's static flags,
 * broadcasts update code 3, and starts the transfer either directly or after a permission screen.
 */
package com.bridato.syncdrive.android.ui.p2p;

import android.view.View;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;

final class ReceiveClickListener implements View.OnClickListener
{

    /**
     * Set by the activity before the listener is attached; onClick uses it without a null check.
     */
    MobileContentTransferIntro activity;

    @Override
    public void onClick(View view) {
        MobileContentTransferIntro.receiveModeActive = true;
        MobileContentTransferIntro.sendModeActive = false;

        MctUpdateBroadcast
        .send(activity.getApplicationContext(),
                3, null, null, null);

        if (((MobileContentTransferIntro) activity).mApiConfigManager
                .isPermissionsRequired()) {
            if (!activity.mPermissionManager.isPermissionGranted(activity,
                    PermissionConstant.RECEIVE_PERMISSIONS)) {
                // Request code 7 brings the result back to onActivityResult, which checks
                // permissions again before starting the transfer.
                activity.mActivityLauncher
                .launchPermissionActivity(activity,
                        7, 1, true);
            } else {
                activity.startContentTransfer();
            }
        } else {
            activity.startContentTransfer();
        }
    }
}
