/*
 * A one-shot listener for a single push message. Constructing it registers it with the SDK's
 * PushNotification service. It ignores every state except PUSH_NOTIFICATION_PROCESSING; on that
 * state it unregisters itself and turns the state map into an OperationResult for the owner's
 * notifyEnd. It reads the owner's log, sdkAccess and observer fields directly. The observer is
 * read when the event arrives, not when the listener is built.
 */
package com.minonia.syncdrive.android.nab.vox;

import com.vallevel.api.pushnotification.PushNotificationCmd;
import com.vallevel.api.pushnotification.PushNotificationException;
import com.vallevel.api.pushnotification.PushNotificationObserver;
import com.vallevel.api.pushnotification.PushNotificationRetCode;
import com.vallevel.api.pushnotification.PushNotificationState;
import com.vallevel.api.pushnotification.PushNotificationStateKey;
import com.minonia.syncdrive.android.nab.api.OperationResult;

import java.util.Map;

class PushNotificationImpl$PushNotificationListener implements PushNotificationObserver {

    /**
     * Source of the log, the SDK access and the pending observer; it is read on every callback.
     */
    PushNotificationImpl owner;

    public PushNotificationImpl$PushNotificationListener(PushNotificationImpl owner) {
        this.owner = owner;
        owner.log.debug(PushNotificationImpl.TAG, "register");
        try {
            // A failed registration is only logged, so the object exists but never hears an event
            // and never reports.
            this.owner.sdkAccess.getPushNotification().registerObserver(this);
        } catch (PushNotificationException e) {
            this.owner.log.error(PushNotificationImpl.TAG, "register", e, new Object[0]);
        }
    }

    /**
     * Unregister from the service.
     */
    public void unregister() {
        owner.log.debug(PushNotificationImpl.TAG, "unregister");
        try {
            this.owner.sdkAccess.getPushNotification().unregisterObserver(this);
        } catch (PushNotificationException e) {
            this.owner.log.error(PushNotificationImpl.TAG, "unregister", e, new Object[0]);
        }
    }

    @Override
    public final void onPushNotificationState(PushNotificationState eventParam,
                        Map<PushNotificationStateKey, Object> map) {
        owner.log.debug(PushNotificationImpl.TAG, "onPushNotificationState, state = " + eventParam);
        // Any other state leaves the listener registered and reports nothing.
        if (eventParam == PushNotificationState.PUSH_NOTIFICATION_PROCESSING) {

            try {
                // The listener unregisters before it reports, so one processing event ends its
                // life. A failure here only logs a warning, and the result is still reported.
                owner.sdkAccess.getPushNotification().unregisterObserver(this);
            } catch (PushNotificationException e) {
                owner.log.warn(PushNotificationImpl.TAG, "Logout, error = " + e);
            }

            // A null observer means the request was already cancelled or answered, so nothing more
            // is sent.
            if (owner.observer != null) {
                PushNotificationRetCode erroCode = (PushNotificationRetCode) map
                        .get(PushNotificationStateKey.ERROR_CODE);
                PushNotificationCmd cmd = (PushNotificationCmd) map
                        .get(PushNotificationStateKey.CMD);

                OperationResult result = new OperationResult();
                // Code 0 means success. Any other SDK return code becomes 3, the same code cancel
                // uses.
                if (erroCode.equals(PushNotificationRetCode.NO_ERROR)) {
                    result.setResultCode(0);
                } else {
                    owner.log.debug(PushNotificationImpl.TAG, "Logout, error = " + erroCode);
                    result.setResultCode(3);
                }

                // The data tells the caller which command the message carried: INIT_GCM gives 0
                // and SYNC gives 1. Any other command leaves the data unset.
                switch (cmd) {
                    case INIT_GCM:
                        result.setData(Integer.valueOf(0));
                        break;
                    case SYNC:
                        result.setData(Integer.valueOf(1));
                        break;
                    default:
                        break;
                }
                owner.notifyEnd(result);
            }
        }
    }
}
