package com.vallevel.api.pushnotification;

/**
 * A push message that could not be read.
 */
public class PushNotificationException extends Exception
{
    public PushNotificationException(String message)
    {
        super(message);
    }
}
