/*
 * Registers itself with SdkAccess when built, so a stop of the SDK service reaches cancel.
 * startSync keeps the observer and asks SdkAccess to start. Once that call returns, the observer
 * hears code 0, and cancel reports code 3. notifyEnd clears the observer, so each observer hears
 * at most one end.
 */
package com.minonia.syncdrive.android.nab.vox;

import android.content.Context;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.vallevel.api.sync.launcher.SyncException;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.syncdrive.android.nab.api.SynchronizationApi;
import com.minonia.util.Log;

/**
 * Starts a manual sync of the contact database through SdkAccess.
 */
public class SynchronizationImpl implements SynchronizationApi, SdkAccess$SdkListener {

    static final String TAG = SynchronizationImpl.class.getSimpleName();

    private final Log log;

    private final SdkAccess sdkAccess;

    private IOperationObserver observer;

    public SynchronizationImpl(Context context, Log log, SdkAccess sdkAccess) {
        this.log = log;
        this.sdkAccess = sdkAccess;
        this.sdkAccess.addListener(this);
    }

    @Override
    public void startSync(IOperationObserver observer) throws NabException {
        // The observer is stored before the SDK call so that a cancel during the call can still
        // reach it.
        this.observer = observer;
        try {
            sdkAccess.startSync(null, false, false, false, false);
        } catch (SyncException e) {
            log.error(TAG, "startSync", e, new Object[0]);
            // The caller learns of this failure through the exception, so the observer is dropped
            // and a later cancel won't report to it.
            this.observer = null;
            throw new NabException(e);
        }
        notifyEnd(new OperationResult(0));
    }

    public final void unregister() {
        sdkAccess.removeListener(this);
    }

    /**
     * Synchronized so that a start and a cancel cannot both end the same observer; only the first
     * one reaches it.
     */
    final synchronized void notifyEnd(OperationResult operationResult) {
        if (observer != null) {
            observer.onEnd(operationResult);
            observer = null;
        }
    }

    @Override
    public final void cancel() {
        notifyEnd(new OperationResult(3));
    }
}
