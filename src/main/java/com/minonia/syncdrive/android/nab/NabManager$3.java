/*
 * Login observer for doAuth: it stores the result, wakes the thread waiting on this object, then
 * notifies the manager's auth listeners, all under this object's lock.
 */
package com.minonia.syncdrive.android.nab;

import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;

class NabManager$3 implements IOperationObserver {
    final NabManager manager;
    OperationResult result;

    NabManager$3(NabManager manager) {
        this.manager = manager;
    }

    @Override
    public void onEnd(OperationResult results) {
        synchronized (this) {
            this.result = results;
            notifyAll();
            this.manager.notifyAuthListeners(results);
        }
    }
}
