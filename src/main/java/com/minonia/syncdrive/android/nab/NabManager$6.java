/*
 * Background step of execute. With a sync manager present, it clears the auth flags, marks a sync
 * pending, logs in again through doAuth with an empty map, and then runs the sync manager's
 * execute. doAuth returns without throwing on a failed login, so execute still runs. A
 * NabException from either call is logged and skips the rest.
 */
package com.minonia.syncdrive.android.nab;

import android.os.AsyncTask;

import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;

import java.util.HashMap;
import java.util.Map;

class NabManager$6 extends AsyncTask {
    final Map params;
    final NabResultHandler handler;
    final NabManager manager;

    NabManager$6(NabManager manager, Map map, NabResultHandler nabResultHandler) {
        super();
        this.manager = manager;
        this.params = map;
        this.handler = nabResultHandler;
    }

    @Override
    protected Object doInBackground(Object... args) {
        return performAuthAndOperation();
    }

    @Override
    protected void onPostExecute(Object obj) {
    }

    private Void performAuthAndOperation() {
        try {
            if (this.manager.syncManager != null) {
                this.manager.resetAuth();
                this.manager.syncManager.setPendingSync(true);
                this.manager.doAuth(new HashMap<>());
                this.manager.syncManager.execute(this.params, this.handler);
            }
        } catch (NabException e) {
            this.manager.log.error(NabManager.TAG, "Operation Result Code %d", Integer.valueOf(e.getErrorCode()), e);
        }
        return null;
    }
}
