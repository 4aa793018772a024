package com.vallevel.sync.client.engine.engineclient;

/**
 * A failure of the sync engine, with its error code.
 */
public class SyncException extends Exception
{
    public SyncException(int errorCode)
    {
        super("sync error " + errorCode);
    }
}
