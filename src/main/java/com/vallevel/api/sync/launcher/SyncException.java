package com.vallevel.api.sync.launcher;

/**
 * A sync that could not be started.
 */
public class SyncException extends Exception
{
    public SyncException(String message)
    {
        super(message);
    }
}
