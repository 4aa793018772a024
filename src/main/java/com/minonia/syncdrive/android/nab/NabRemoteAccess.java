/*
 * Runs the two remote calls, accounts and contact activity, each through a new NabProxy over a
 * service from the factory. Until onAuthenticated has been called, calls are queued in
 * pendingCalls and then run in the order they were made. A result code of 0 becomes a success
 * whose details are the result's map data under string keys. Any other code becomes a NabException
 * with that code. The synchronized methods guard the shared flag and queue.
 */
package com.minonia.syncdrive.android.nab;

import android.content.Context;

import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's remote accounts and contact activity, each call through a proxy of its own. Calls
 * made before the first login are kept and run once it has succeeded.
 */
public class NabRemoteAccess {

    static final String TAG = NabRemoteAccess.class.getSimpleName();

    private final Context context;

    private final Log log;

    private final NabServiceFactory serviceFactory;

    private boolean authenticated;

    /**
     * Each entry holds the handler as its key and the action as its value. A call made twice is
     * queued twice and runs twice.
     */
    private final List<Map.Entry<NabResultHandler, NabActions>> pendingCalls = new ArrayList<Map.Entry<NabResultHandler, NabActions>>();

    public NabRemoteAccess(Context context, Log log, NabServiceFactory serviceFactory) {
        this.context = context;
        this.log = log;
        this.serviceFactory = serviceFactory;
    }

    /**
     * The queued calls run while the lock is held, then the queue is emptied. The flag is never
     * reset, so later calls run at once.
     */
    public final synchronized void onAuthenticated() {
        this.authenticated = true;
        for (Map.Entry<NabResultHandler, NabActions> call : this.pendingCalls) {
            run(call.getValue(), call.getKey());
        }
        this.pendingCalls.clear();
    }

    /**
     * The handler's details hold "nab_accounts".
     */
    public final synchronized void getRemoteAccounts(NabResultHandler handler) {
        call(NabActions.GET_REMOTE_ACCOUNTS, handler);
    }

    /**
     * The handler's details hold the INabActivityPeriod of each ENabActivityPeriod that had
     * activity.
     */
    public final synchronized void refreshActivity(NabResultHandler handler) {
        call(NabActions.REFRESH_CONTACT_ACTIVITY, handler);
    }

    /**
     * Both callers hold the lock, so the flag and queue are read and changed together.
     */
    private void call(NabActions action, NabResultHandler handler) {
        if (this.authenticated) {
            run(action, handler);
        } else {
            this.pendingCalls.add(new AbstractMap.SimpleImmutableEntry<NabResultHandler, NabActions>(handler, action));
        }
    }

    private void run(final NabActions action, final NabResultHandler handler) {
        final NabProxy proxy = new NabProxy(this.context, this.log, this.serviceFactory.createService());
        IOperationObserver observer = new IOperationObserver() {
            @Override
            public void onEnd(OperationResult result) {
                // The proxy is disconnected before the handler is told, whatever the outcome.
                proxy.disconnect();
                if (result.getResultCode() == 0) {
                    HashMap<String, Object> details = new HashMap<String, Object>();
                    // Data that is not a Map gives empty details. Keys become strings by toString,
                    // so the enum key ENabActivityPeriod.TODAY is stored under "TODAY".
                    if (result.getData() instanceof Map) {
                        for (Map.Entry<?, ?> entry : ((Map<?, ?>) result.getData()).entrySet()) {
                            details.put(entry.getKey().toString(), entry.getValue());
                        }
                    }
                    handler.onNabCallSuccess(action, details);
                } else {
                    handler.onNabCallFail(new NabException(result.getResultCode()));
                }
            }
        };
        try {
            // Any action other than GET_REMOTE_ACCOUNTS goes to refreshActivity.
            if (action == NabActions.GET_REMOTE_ACCOUNTS) {
                proxy.getRemoteAccess().getRemoteAccounts(observer);
            } else {
                proxy.getRemoteAccess().refreshActivity(observer);
            }
        } catch (NabException e) {
            this.log.error(TAG, "%s failed", e, action);
            proxy.disconnect();
            handler.onNabCallFail(e);
        }
    }
}
