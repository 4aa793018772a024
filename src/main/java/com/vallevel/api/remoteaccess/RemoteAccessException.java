package com.vallevel.api.remoteaccess;

/**
 * A remote-access call that could not be made.
 */
public class RemoteAccessException extends Exception
{
    public RemoteAccessException(String message)
    {
        super(message);
    }
}
