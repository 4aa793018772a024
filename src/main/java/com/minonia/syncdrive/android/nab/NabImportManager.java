/*
 * Starts SIM contact imports and lets their background tasks wait for login. Each import runs on
 * its own task, which registers this object as an auth listener and waits on authLock;
 * onAuthFinished notifies that lock. The task then connects its proxy through tryToConnect.
 */
package com.minonia.syncdrive.android.nab;

import com.bridato.syncdrive.android.model.nab.NabResultHandlerEx;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.util.Log;

import java.util.Map;

public class NabImportManager implements NabManager$AuthListener {

    static final String TAG = NabImportManager.class.getSimpleName();

    Object authLock;

    Log log;

    NabManager nabManager;

    public NabImportManager(Log log, NabManager nabManager) {
        this.authLock = new Object();
        this.log = log;
        this.nabManager = nabManager;
    }

    /**
     * Imports the SIM contacts into the default account in the background; the handler hears the
     * progress and the end (NabActions.IMPORT_SIM_CONTACTS).
     */
    public final void importSimContacts(Map<String, Object> simParams, NabResultHandlerEx resultHandler) {
        new NabImportManager$WsgImportAsyncTask(this, simParams, resultHandler).execute();
    }

    @Override
    public final void onAuthFinished() {
        synchronized (authLock) {
            authLock.notifyAll();
        }
    }

    /**
     * Returns whether the proxy's service is ready. connect is true only when already connected;
     * otherwise it waits up to 10 seconds on the observer, which the connection callback notifies.
     * Rechecking isServiceReady inside the lock skips the wait if the callback already ran. A null
     * proxy gives false.
     */
    final boolean tryToConnect(NabProxy proxy) {
        boolean result = false;
        if (proxy != null) {
            final IOperationObserver observer = new NabImportManager$1(this);
            result = proxy.connect(observer);
            if (!result) {
                synchronized (observer) {
                    try {
                        if (!proxy.isServiceReady()) {
                            observer.wait(10000);
                        }
                    } catch (InterruptedException e) {
                        log.debug(TAG, "tryToConnect ", e, new Object[0]);
                    }
                }
            }
            result = proxy.isServiceReady();
        } else {
            log.error(TAG, "tryToConnect invalid parameter");
        }

        return result;
    }
}
