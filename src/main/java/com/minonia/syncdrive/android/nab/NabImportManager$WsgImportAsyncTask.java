/*
 * Runs a SIM contact import on an AsyncTask and reports to a NabResultHandlerEx. The background
 * step waits for authentication, connects a new proxy and starts the import with this object as
 * both progress listener and end observer. A failure before the import starts returns a code-3
 * result, which onPostExecute passes to the same onEnd. A started import returns null, and its
 * result arrives through the service's own onEnd call, so the handler hears the outcome either
 * way.
 */
package com.minonia.syncdrive.android.nab;

import android.os.AsyncTask;

import com.bridato.syncdrive.android.model.nab.NabResultHandlerEx;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;
import com.minonia.syncdrive.android.nab.api.IContactsImportProgressListener;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;

import java.util.HashMap;
import java.util.Map;

class NabImportManager$WsgImportAsyncTask extends AsyncTask implements IContactsImportProgressListener, IOperationObserver {
    private NabProxy proxy;
    private NabResultHandlerEx resultHandler;
    private Map<String, Object> simParams;
    NabImportManager importManager;

    NabImportManager$WsgImportAsyncTask(NabImportManager importManager, Map<String, Object> simParams, NabResultHandlerEx resultHandler) {
        this.importManager = importManager;
        this.simParams = simParams;
        this.resultHandler = resultHandler;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return runImport();
    }

    @Override
    protected void onPostExecute(Object obj) {
        if (obj != null) {
            onEnd((OperationResult) obj);
        }
    }

    /**
     * Returns null when the import was handed to the service, because the service will call onEnd
     * itself; any non-null return is a local failure.
     */
    private OperationResult runImport() {
        OperationResult operationResult = null;
        if (!this.importManager.nabManager.isReady()) {
            // Registering as auth listener and rechecking isReady inside authLock means an
            // onAuthFinished arriving between the first check and the wait cannot be lost, since
            // notifying needs the same lock. The wait is capped at 5 seconds, after which
            // isAuthenticated decides.
            synchronized (this.importManager.authLock) {
                this.importManager.nabManager.addAuthListener(this.importManager);
                try {
                    if (!this.importManager.nabManager.isReady()) {
                        this.importManager.authLock.wait(5000);
                    }
                } catch (InterruptedException e) {
                    this.importManager.log.debug(NabImportManager.TAG, "waitAuthentication", e, new Object[0]);
                }
            }
        }
        // Still not authenticated after the wait, including a failed login, ends here with result
        // code 3 without opening a proxy.
        if (!this.importManager.nabManager.isAuthenticated()) {
            operationResult = new OperationResult();
            operationResult.setResultCode(3);
        } else {
            this.proxy = this.importManager.nabManager.getProxy();
            if (!this.importManager.tryToConnect(this.proxy)) {
                this.importManager.log.error(NabImportManager.TAG, "cannot connect to the nab service");
                operationResult = new OperationResult();
                operationResult.setResultCode(3);
            } else {
                try {
                    this.proxy.getService().importSim(this.simParams, this, this);
                } catch (NabException e) {
                    this.importManager.log.error(NabImportManager.TAG, "Import Operation Result Code %d", Integer.valueOf(e.getErrorCode()), e);
                    operationResult = new OperationResult();
                    operationResult.setResultCode(3);
                }
            }
        }
        return operationResult;
    }

    @Override
    public void onEnd(OperationResult results) {
        this.importManager.log.debug(NabImportManager.TAG, "onEnd : IMPORT_SIM_CONTACTS");
        // A null handler (passed in, or cleared by an earlier onEnd) or a null result skips the
        // callback, but the proxy cleanup below still runs. Code 0 passes the details to
        // onNabCallSuccess; any other code becomes a NabException carrying that code.
        if (this.resultHandler != null && results != null) {
            try {
                this.importManager.log.debug(NabImportManager.TAG, "Import Operation Result Code %d", Integer.valueOf(results.getResultCode()));
                if (results.getResultCode() == 0) {
                    this.resultHandler.onNabCallSuccess(NabActions.IMPORT_SIM_CONTACTS, (HashMap) results.getDetails());
                } else {
                    this.importManager.log.error(NabImportManager.TAG, "onNabCallFail ");
                    this.resultHandler.onNabCallFail(new NabException(results.getResultCode()));
                }
            } catch (Exception e) {
                // Exceptions from the handler, or from the HashMap cast when details are another
                // Map type, are logged and swallowed so the cleanup still happens.
                this.importManager.log.debug(NabImportManager.TAG, "onEnd ", e, new Object[0]);
            }
        }
        if (this.proxy != null) {
            this.proxy.disconnect();
            this.proxy = null;
        }
        // Clearing the handler turns any later onEnd into a no-op for the caller.
        this.resultHandler = null;
    }

    @Override
    public final void onProgress(long total, long done, String msg) {
        this.resultHandler.onNabCallProgress(done, total, msg);
    }
}
