/*
 * Exposes push-message handling through PushNotificationApi. processPushNotification stores the
 * caller's observer, swaps in a fresh listener and hands the Bundle to the SDK. The listener later
 * calls notifyEnd, which delivers one result and then clears the observer. Because the object
 * registers with SdkAccess, a service stop calls cancel, which ends any pending request with code
 * 3.
 */
package com.minonia.syncdrive.android.nab.vox;

import android.os.Bundle;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.vallevel.api.pushnotification.PushNotificationException;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.syncdrive.android.nab.api.PushNotificationApi;
import com.minonia.util.Log;

public class PushNotificationImpl implements PushNotificationApi, SdkAccess$SdkListener {

    static final String TAG = PushNotificationImpl.class.getSimpleName();

    Log log;

    SdkAccess sdkAccess;

    /**
     * The caller waiting for the current message; it is null when nothing is pending.
     */
    IOperationObserver observer;

    private PushNotificationImpl$PushNotificationListener listener;


    public PushNotificationImpl(Log log, SdkAccess sdkAccess) {
        this.log = log;
        this.sdkAccess = sdkAccess;
        this.sdkAccess.addListener(this);
    }

    /**
     * Hands the push message to the SDK; the observer hears the command it carried.
     */
    @Override
    public void processPushNotification(Bundle message, IOperationObserver observer) throws NabException {
        try {
            this.observer = observer;
            // The old listener is dropped first, so an earlier message cannot report to the new
            // observer.
            if (listener != null) {
                listener.unregister();
            }
            // The listener is registered before the SDK gets the message, so the processing event
            // cannot be missed.
            listener = new PushNotificationImpl$PushNotificationListener(this);
            sdkAccess.getPushNotification().processPushNotification(message);
        } catch (PushNotificationException e) {
            log.error(TAG, "processPushNotification", e, new Object[0]);
            // On failure the caller gets an exception instead of a callback, so the observer is
            // cleared.
            this.observer = null;
            throw new NabException(e);
        }
    }

    /**
     * Detaches from both SdkAccess and the SDK. A pending observer is not told.
     */
    public final void unregister() {
        sdkAccess.removeListener(this);
        if (listener != null) {
            listener.unregister();
            listener = null;
        }
    }

    /**
     * Synchronized, so a racing cancel and listener event cannot both see a non-null observer. The
     * second caller finds null and does nothing.
     */
    final synchronized void notifyEnd(OperationResult operationResult) {
        if (observer != null) {
            observer.onEnd(operationResult);
            observer = null;
        }
    }

    @Override
    public final void cancel() {
        OperationResult operationResult = new OperationResult();
        // Code 3 is the same value the listener uses for an SDK error.
        operationResult.setResultCode(3);
        notifyEnd(operationResult);
    }
}
