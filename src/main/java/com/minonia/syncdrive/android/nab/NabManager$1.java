package com.minonia.syncdrive.android.nab;

import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;

class NabManager$1 implements IOperationObserver {
    final NabManager manager;
    final NabProxy proxy;

    NabManager$1(NabManager manager, NabProxy proxy) {
        this.manager = manager;
        this.proxy = proxy;
    }

    /**
     * The push token was sent (or not): logs the code and disconnects the proxy it went through.
     */
    @Override
    public void onEnd(OperationResult results) {
        this.manager.log.debug(NabManager.TAG, "onNewGcmRegistrationId - onEnd : code " + results.getResultCode());
        this.proxy.disconnect();
    }
}
