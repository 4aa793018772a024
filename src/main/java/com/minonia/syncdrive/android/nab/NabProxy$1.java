/*
 * Wraps a caller's observer for NabProxy.connect. On result code 0 it stores the service and sets
 * the mark, but only if the reference is still empty and unmarked. It then wakes threads in
 * awaitService waiting on serviceReference. The wrapped observer, if any, is called afterwards
 * with the same result.
 */
package com.minonia.syncdrive.android.nab;

import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;

class NabProxy$1 implements IOperationObserver {
    final NabProxy proxy;
    final IOperationObserver observer;

    NabProxy$1(NabProxy proxy, IOperationObserver observer) {
        this.proxy = proxy;
        this.observer = observer;
    }

    @Override
    public void onEnd(OperationResult results) {
        if (results.getResultCode() == 0) {
            proxy.serviceReference.compareAndSet(null, proxy.service, false, true);
            // Wake up threads waiting for the service
            synchronized (proxy.serviceReference) {
                proxy.serviceReference.notifyAll();
            }
            proxy.log.debug(NabProxy.TAG, "connected");
        } else {
            proxy.log.debug(NabProxy.TAG, "connection failed");
        }
        if (this.observer != null) {
            this.observer.onEnd(results);
        }
    }
}
