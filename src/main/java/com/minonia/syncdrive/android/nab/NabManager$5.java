/*
 * Background step of executeWithExternalAuth. It clears the manager's auth flags, runs the sync
 * manager's execute with the caller's params and handler, then reads the external location. An
 * empty or null location releases waiting auth listeners with result code 0. A NabException is
 * logged, and the location goes to onPostExecute, which ignores it. Nothing happens when the sync
 * manager is null.
 */
package com.minonia.syncdrive.android.nab;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.minonia.syncdrive.android.nab.api.OperationResult;

import java.util.Map;

class NabManager$5 extends AsyncTask {
    final Map params;
    final NabResultHandler handler;
    final NabManager manager;

    NabManager$5(NabManager manager, Map map, NabResultHandler nabResultHandler) {
        super();
        this.manager = manager;
        this.params = map;
        this.handler = nabResultHandler;
    }

    @Override
    protected Object doInBackground(Object... args) {
        return performOperation();
    }

    @Override
    protected void onPostExecute(Object obj) {
    }

    private String performOperation() {
        String externalLocation = null;
        try {
            if (this.manager.syncManager != null) {
                this.manager.resetAuth();
                this.manager.syncManager.execute(this.params, this.handler);
                externalLocation = this.manager.externalAuth.getExternalLocation();
                if (TextUtils.isEmpty(externalLocation)) {
                    OperationResult result = new OperationResult();
                    result.setResultCode(0);
                    this.manager.notifyAuthListeners(result);
                }
            }
        } catch (NabException e) {
            this.manager.log.error(NabManager.TAG, "Operation Result Code %d", Integer.valueOf(e.getErrorCode()), e);
        }
        return externalLocation;
    }
}
