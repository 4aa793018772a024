package com.vallevel.api.pushnotification;

/**
 * What a PushNotificationState carries: ERROR_CODE (a PushNotificationRetCode), CMD.
 */
public enum PushNotificationStateKey
{
    ERROR_CODE, CMD
}
