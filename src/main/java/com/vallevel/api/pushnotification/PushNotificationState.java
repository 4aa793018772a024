package com.vallevel.api.pushnotification;

/**
 * A push message's processing.
 */
public enum PushNotificationState
{
    PUSH_NOTIFICATION_PROCESSING
}
