package com.vallevel.api.sync.launcher.impl;

import com.vallevel.api.sync.launcher.SyncConfigKey;
import com.vallevel.api.sync.launcher.SyncDatabase;
import com.vallevel.api.sync.launcher.SyncDatabaseConfigKey;
import com.vallevel.api.sync.launcher.SyncException;
import com.vallevel.api.sync.launcher.SyncHistoryList;
import com.vallevel.api.sync.launcher.SyncLauncher;
import com.vallevel.api.sync.launcher.SyncProfile;
import com.vallevel.api.sync.launcher.SyncType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the SyncML sync engine behind SyncLauncher (not in the tree; it would carry the
 * contacts to the server's SyncML service): it keeps the databases registered and the sync
 * parameters it is given, and records each sync asked for in its history, where it ends at once.
 */
public class SyncLauncherImpl implements SyncLauncher
{
    private final Map<SyncDatabase, Map<SyncDatabaseConfigKey, Object>> databases = new EnumMap<SyncDatabase, Map<SyncDatabaseConfigKey, Object>>(SyncDatabase.class);
    private final Map<SyncConfigKey, Object> parameters = new EnumMap<SyncConfigKey, Object>(SyncConfigKey.class);
    private final History history = new History();

    /**
     * A sync asked for: its databases, type and the transfer mode it ran with.
     */
    public static class Sync
    {
        public final List<SyncDatabase> databases;
        public final SyncType type;
        public final Object transferMode;

        Sync(List<SyncDatabase> databases, SyncType type, Object transferMode)
        {
            this.databases = databases;
            this.type = type;
            this.transferMode = transferMode;
        }
    }

    /**
     * The syncs asked for, oldest first; none stays suspended.
     */
    public static class History extends ArrayList<Sync> implements SyncHistoryList
    {
        @Override
        public boolean isLastSyncSuspended()
        {
            return false;
        }
    }

    @Override
    public synchronized Map<SyncDatabaseConfigKey, Object> getDataBaseConfiguration(SyncDatabase database) throws SyncException
    {
        Map<SyncDatabaseConfigKey, Object> configuration = databases.get(database);
        return configuration != null ? new HashMap<SyncDatabaseConfigKey, Object>(configuration) : new HashMap<SyncDatabaseConfigKey, Object>();
    }

    @Override
    public synchronized void registerDatabase(SyncDatabase database, Map<SyncDatabaseConfigKey, Object> configuration) throws SyncException
    {
        databases.put(database, new HashMap<SyncDatabaseConfigKey, Object>(configuration));
    }

    @Override
    public synchronized SyncHistoryList getHistory() throws SyncException
    {
        return history;
    }

    @Override
    public synchronized void resumeLastSync() throws SyncException
    {
        throw new SyncException("No suspended sync");
    }

    @Override
    public synchronized Map<SyncConfigKey, Object> getSyncParameters() throws SyncException
    {
        return new HashMap<SyncConfigKey, Object>(parameters);
    }

    @Override
    public synchronized void setSyncParameters(Map<SyncConfigKey, Object> newParameters) throws SyncException
    {
        parameters.clear();
        parameters.putAll(newParameters);
    }

    @Override
    public synchronized void startSync(SyncProfile profile, SyncDatabase[] syncDatabases, SyncType type) throws SyncException
    {
        for (SyncDatabase database : syncDatabases)
        {
            if (!databases.containsKey(database))
            {
                throw new SyncException("Database not registered: " + database);
            }
        }
        history.add(new Sync(Arrays.asList(syncDatabases), type, parameters.get(SyncConfigKey.SYNC_TRANSFER_MODE)));
    }

    /**
     * The stand-in keeps no journal of local changes: nothing is pending.
     */
    @Override
    public int getPendingCount(SyncDatabase[] syncDatabases) throws SyncException
    {
        return 0;
    }
}
