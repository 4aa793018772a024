package com.minonia.syncdrive.android.nab;

import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the contacts sync through the proxy of the last successful login. A sync marked pending
 * stays pending until one has started.
 */
public class NabSyncManager {

    static final String TAG = NabSyncManager.class.getSimpleName();

    private final Log log;

    private NabProxy proxy;

    private boolean pendingSync;

    public NabSyncManager(Log log) {
        this.log = log;
    }

    /**
     * Keeps the login's proxy; the proxy connects again for each sync.
     */
    public void init(NabProxy proxy) throws NabException {
        this.proxy = proxy;
    }

    /**
     * A sync can start once a login has handed over its proxy.
     */
    public boolean isSyncEnabled() throws NabException {
        return this.proxy != null;
    }

    public void setPendingSync(boolean pendingSync) throws NabException {
        this.pendingSync = pendingSync;
    }

    /**
     * Starts the pending sync, if any.
     */
    public void startSync() throws NabException {
        if (this.pendingSync) {
            execute(new HashMap<String, Object>(), null);
        }
    }

    /**
     * Starts a sync now; the handler (may be null) hears whether it started.
     */
    public void execute(Map params, final NabResultHandler handler) throws NabException {
        this.log.debug(TAG, "execute");
        if (this.proxy == null) {
            throw new NabException(3);
        }
        final NabProxy syncProxy = this.proxy;
        syncProxy.getSynchronization().startSync(new IOperationObserver() {
            @Override
            public void onEnd(OperationResult result) {
                syncProxy.disconnect();
                if (result.getResultCode() == 0) {
                    pendingSync = false;
                    if (handler != null) {
                        handler.onNabCallSuccess(NabActions.SYNC, new HashMap<String, Object>());
                    }
                } else {
                    log.error(TAG, "sync not started, code %d", result.getResultCode());
                    if (handler != null) {
                        handler.onNabCallFail(new NabException(result.getResultCode()));
                    }
                }
            }
        });
    }
}
