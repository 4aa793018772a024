package com.minonia.syncdrive.android.nab.api;

import android.os.Bundle;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;

/**
 * Hands a push message to the SDK. The observer's data is the command it carried: 0 INIT_GCM,
 * 1 SYNC.
 */
public interface PushNotificationApi
{
    public void processPushNotification( Bundle message, IOperationObserver observer ) throws NabException;

    public void cancel();
}
