/*
 * Logout observer for resetApp: it wakes the thread waiting on this object and logs whether the
 * result code was 0. The manager field must be set before onEnd runs.
 */
package com.minonia.syncdrive.android.nab;

import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;

class NabManager$4 implements IOperationObserver {
    NabManager manager;

    @Override
    public void onEnd(OperationResult results) {
        synchronized (this) {
            notifyAll();
            if (results.getResultCode() == 0) {
                this.manager.log.debug(NabManager.TAG, "resetApp, completed");
            } else {
                this.manager.log.debug(NabManager.TAG, "resetApp, failed");
            }
        }
    }
}
