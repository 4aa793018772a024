/*
 * Connection observer used by tryToConnect: when the service's connect call ends, it wakes any
 * thread waiting on this object, whatever the result code.
 */
package com.minonia.syncdrive.android.nab;

import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;

class NabImportManager$1 implements IOperationObserver {
    final NabImportManager manager;

    NabImportManager$1(NabImportManager manager) {
        this.manager = manager;
    }

    @Override
    public void onEnd(OperationResult results) {
        synchronized (this) {
            this.notifyAll();
        }
    }
}
