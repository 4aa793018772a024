/*
 * Wraps one service instance and tracks whether its asynchronous connection has completed. connect
 * starts the service's connect with a NabProxy$1 callback, which fills and marks serviceReference.
 * disconnect clears both before disconnecting the service. getService returns the marked service,
 * or starts a connection and waits on serviceReference for the callback, throwing NabException if
 * the mark does not appear in time.
 */
package com.minonia.syncdrive.android.nab;

import android.content.Context;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.NabServiceApi;
import com.minonia.syncdrive.android.nab.api.RemoteAccessApi;
import com.minonia.syncdrive.android.nab.api.SynchronizationApi;
import com.minonia.util.Log;

import java.util.concurrent.atomic.AtomicMarkableReference;

public final class NabProxy {

    public static final String TAG = NabProxy.class.getSimpleName();

    final Log log;
    final NabServiceApi service;
    /**
     * The mark, not the reference, is the readiness flag read by isServiceReady. This object is
     * also the monitor that the connection callback notifies.
     */
    final AtomicMarkableReference<NabServiceApi> serviceReference;
    private final Context context;

    public NabProxy(Context context, Log log, NabServiceApi service) {
        this.serviceReference = new AtomicMarkableReference<>(null, false);
        this.context = context;
        this.log = log;
        this.service = service;
    }

    public final boolean isServiceReady() {
        return this.serviceReference.isMarked();
    }

    /**
     * Returns true only when already connected. Otherwise the outcome arrives later through the
     * observer, and false is returned even if connecting then succeeds, so callers recheck
     * isServiceReady after waiting. A NabException from the service is logged and also gives
     * false.
     */
    public final boolean connect(IOperationObserver observer) {
        boolean result = false;

        if (this.serviceReference.isMarked()) {
            this.log.debug(TAG, "already connected");
            result = true;
        } else {
            try {
                this.service.connect(this.context, this.log, new NabProxy$1(this, observer));

            } catch (NabException e) {
                log.debug(TAG, "connect", e, new Object[0]);
            }

        }

        return result;
    }

    public final NabServiceApi getService() throws NabException {
        NabServiceApi service;
        if (this.serviceReference.isMarked()) {
            service = this.serviceReference.getReference();
        } else {
            service = awaitService(3000);
        }

        return service;
    }

    public final SynchronizationApi getSynchronization() throws NabException {
        return getService().getSynchronization();
    }

    public final RemoteAccessApi getRemoteAccess() throws NabException {
        return getService().getRemoteAccess();
    }

    private NabServiceApi awaitService(long maxDelay) throws NabException {
        NabServiceApi service;

        if (!this.serviceReference.isMarked()) {
            connect(null);
            // Wait up to three seconds for the connection callback to mark the service
            long until = 3000 + System.currentTimeMillis();
            synchronized (this.serviceReference) {
                // Each wakeup rechecks the mark and recomputes the remaining delay, so a
                // notification that comes before the mark is set does not end the wait early. Once
                // the deadline passes, it throws.
                while (true) {
                    long delay = until - System.currentTimeMillis();
                    if (delay > 0) {
                        if (this.serviceReference.isMarked()) {
                            try {
                                service = this.serviceReference.getReference();
                                break;
                            } catch (Exception e) {
                                this.log.debug(TAG, "getSyncManager", e, new Object[0]);
                            }
                        }
                        try {
                            this.serviceReference.wait(delay);
                        } catch (InterruptedException e) {
                            this.log.debug(TAG, "getSyncManager", e, new Object[0]);
                        }
                    } else {
                        throw new NabException("Could not connect to NAB Service.");
                    }
                }
            }
        } else {
            service = this.serviceReference.getReference();
        }

        return service;
    }

    public final void disconnect() {
        // Clearing the reference and mark first makes isServiceReady false before the service
        // itself is told to disconnect.
        this.serviceReference.set(null, false);
        if (this.service != null) {
            this.service.disconnect();
        }
    }
}
