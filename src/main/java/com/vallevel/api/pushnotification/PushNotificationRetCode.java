package com.vallevel.api.pushnotification;

/**
 * The result of reading a push message.
 */
public enum PushNotificationRetCode
{
    NO_ERROR
}
