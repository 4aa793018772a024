package com.vallevel.api.pushnotification;

import android.os.Bundle;

/**
 * Reads the push messages of the server; each one ends in PUSH_NOTIFICATION_PROCESSING with its
 * command, sent to the registered observers.
 */
public interface PushNotification
{
    void registerObserver(PushNotificationObserver observer) throws PushNotificationException;

    void unregisterObserver(PushNotificationObserver observer) throws PushNotificationException;

    void processPushNotification(Bundle message) throws PushNotificationException;
}
