/*
 * Observer for a processed push message. When the result code is 0 and the data is the Integer 1,
 * it marks a sync pending and starts it, but only if sync is enabled. It then disconnects its
 * proxy, also for a null result. Both fields must be set before onEnd runs.
 */
package com.minonia.syncdrive.android.nab;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;

class NabManager$2 implements IOperationObserver {
    NabProxy proxy;
    NabManager manager;

    @Override
    public void onEnd(OperationResult results) {
        if (results != null && results.getResultCode() == 0 && results.getData() != null && ((Integer) results.getData()).intValue() == 1) {
            try {
                if (this.manager.syncManager.isSyncEnabled()) {
                    this.manager.syncManager.setPendingSync(true);
                    this.manager.syncManager.startSync();
                }
            } catch (NabException e) {
                this.manager.log.error(NabManager.TAG, "onNewGcmPushReceived - onEnd : exception " + e);
            }
        }
        this.proxy.disconnect();
    }
}
