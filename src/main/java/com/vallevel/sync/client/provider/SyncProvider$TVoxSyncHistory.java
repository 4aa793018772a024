package com.vallevel.sync.client.provider;

import com.vallevel.sync.client.engine.engineclient.TDataBaseParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * One sync session of the history: its status and the databases it synced.
 */
public class SyncProvider$TVoxSyncHistory
{
    public int status;
    public final List<TDataBaseParameters> dataBaseParameters = new ArrayList<TDataBaseParameters>();
}
