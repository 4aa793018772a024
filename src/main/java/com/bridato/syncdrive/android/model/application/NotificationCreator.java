package com.bridato.syncdrive.android.model.application;

/**
 * Owner of the app's notifications.
 */
public interface NotificationCreator {

    /** Removes every notification the app has shown. */
    void cancelNotifications();
}
