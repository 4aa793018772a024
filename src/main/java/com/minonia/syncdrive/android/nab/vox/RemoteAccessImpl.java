/*
 * Implements RemoteAccessApi by starting SDK requests and reporting through listener callbacks.
 * setPushToken and getRemoteAccounts share the coreListener slot; refreshActivity uses
 * accessListener. All three store the caller in the one observer field, so a new request made
 * before the last one ends replaces the observer that gets the next result. notifyEnd delivers
 * once and clears it. Registration with SdkAccess makes a service stop cancel the pending request
 * with code 3.
 */
package com.minonia.syncdrive.android.nab.vox;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.vallevel.api.userdirectory.UserDirectoryException;
import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.syncdrive.android.nab.api.RemoteAccessApi;
import com.minonia.util.Log;

public class RemoteAccessImpl implements RemoteAccessApi, SdkAccess$SdkListener {

    static final String TAG = RemoteAccessImpl.class.getSimpleName();

    Log log;

    SdkAccess sdkAccess;

    /**
     * The single pending caller, shared by all three request kinds.
     */
    IOperationObserver observer;

    /**
     * Typed as the base class. It is cast to UserDirectoryObserver because the inherited
     * unregister takes one.
     */
    private CoreServiceListener coreListener;
    private RemoteAccessImpl$RemoteAccessListener accessListener;

    public RemoteAccessImpl(Log log, SdkAccess sdkAccess) {
        this.log = log;
        this.sdkAccess = sdkAccess;
        this.sdkAccess.addListener(this);
    }

    @Override
    public void setPushToken(String token, IOperationObserver observer)
            throws NabException {
        try {
            this.observer = observer;
            // The listener is built before the SDK call, so the end event cannot arrive unheard.
            coreListener = new RemoteAccessImpl$PushTokenListener(this);
            sdkAccess.getUserDirectory().setPushToken(token);
        } catch (UserDirectoryException e) {
            log.error(TAG, "setPushToken", e, new Object[0]);
            // On failure the listener is removed and the observer cleared, so the caller gets only
            // the thrown exception.
            coreListener.unregister((UserDirectoryObserver) coreListener);
            coreListener = null;
            this.observer = null;
            throw new NabException(e);
        }
    }

    @Override
    public void getRemoteAccounts(IOperationObserver observer)
            throws NabException {
        try {
            this.observer = observer;
            coreListener = new RemoteAccessImpl$RemoteAccountsListener(this);
            sdkAccess.getUserDirectory().retrieveRemoteAccounts();
        } catch (UserDirectoryException e) {
            log.error(TAG, "getRemoteAccounts", e, new Object[0]);
            coreListener.unregister((UserDirectoryObserver) coreListener);
            coreListener = null;
            this.observer = null;
            throw new NabException(e);
        }
    }

    @Override
    public void refreshActivity(IOperationObserver observer)
            throws NabException {
        try {
            this.observer = observer;
            // An earlier refresh listener is removed, so at most one is registered with
            // RemoteAccess.
            if (accessListener != null) {
                accessListener.unregister();
            }
            accessListener = new RemoteAccessImpl$RemoteAccessListener(this);
            sdkAccess.getRemoteAccess().refreshContactActivity();
        } catch (Exception e) {
            log.error(TAG, "refreshActivity", e, new Object[0]);
            this.observer = null;
            throw new NabException(e);
        }
    }

    /**
     * Detaches from SdkAccess and from both SDK services. A pending observer is not told.
     */
    public final void unregister() {
        sdkAccess.removeListener(this);
        if (coreListener != null) {
            coreListener.unregister((UserDirectoryObserver) coreListener);
            coreListener = null;
        }
        if (accessListener != null) {
            accessListener.unregister();
            accessListener = null;
        }
    }

    /**
     * Synchronized, so a racing cancel and listener event deliver only one result.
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
        // 3 is the same code the listeners use for an SDK error.
        operationResult.setResultCode(3);
        notifyEnd(operationResult);
    }
}
