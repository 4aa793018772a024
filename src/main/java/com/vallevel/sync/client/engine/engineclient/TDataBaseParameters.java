package com.vallevel.sync.client.engine.engineclient;

/**
 * The parameters of one database in a sync session.
 */
public class TDataBaseParameters
{
    /**
     * Where the data came from (2: the server).
     */
    public int sourceType;
}
