/*
 * Click handler for the send button: it marks send mode in the activity's static flags, broadcasts
 * update code 4, and starts sending either directly or after a permission screen.
 */
package com.bridato.syncdrive.android.ui.p2p;

import android.view.View;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;

final class SendClickListener implements View.OnClickListener
{

    /**
     * Set by the activity before the listener is attached; onClick uses it without a null check.
     */
    MobileContentTransferIntro activity;

    @Override
    public void onClick(View view) {
        MobileContentTransferIntro.receiveModeActive = false;
        MobileContentTransferIntro.sendModeActive = true;

        MctUpdateBroadcast
        .send(activity.getApplicationContext(),
                4, null, null, null);

        if (((MobileContentTransferIntro) activity).mApiConfigManager
                .isPermissionsRequired()) {
            if (!activity.mPermissionManager.isPermissionGranted(activity,
                    PermissionConstant.SEND_PERMISSIONS)) {
                // Request code 6 brings the result back to onActivityResult, which checks
                // permissions again before calling startSending.
                activity.mActivityLauncher
                .launchPermissionActivity(activity,
                        6, 1, true);
            } else {
                activity.startSending();
            }
        } else {
            activity.startSending();
        }
    }
}
