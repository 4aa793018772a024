package com.vallevel.api.pushnotification;

/**
 * The command of a push message: push registration, start a sync.
 */
public enum PushNotificationCmd
{
    INIT_GCM, SYNC
}
