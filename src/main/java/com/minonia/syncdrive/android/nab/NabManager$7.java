package com.minonia.syncdrive.android.nab;

import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;

class NabManager$7 implements IOperationObserver {
    final NabManager manager;

    NabManager$7(NabManager manager) {
        this.manager = manager;
    }

    /**
     * Wakes connectProxy, which waits on this observer, whether the connection succeeded or
     * failed.
     */
    @Override
    public void onEnd(OperationResult results) {
        synchronized (this) {
            this.notifyAll();
        }
    }
}
