package com.vallevel.api.sync.launcher;

import java.util.Map;

/**
 * The sync engine: its databases, parameters and history, and the syncs it runs.
 */
public interface SyncLauncher
{
    Map<SyncDatabaseConfigKey, Object> getDataBaseConfiguration(SyncDatabase database) throws SyncException;

    void registerDatabase(SyncDatabase database, Map<SyncDatabaseConfigKey, Object> configuration) throws SyncException;

    SyncHistoryList getHistory() throws SyncException;

    void resumeLastSync() throws SyncException;

    Map<SyncConfigKey, Object> getSyncParameters() throws SyncException;

    void setSyncParameters(Map<SyncConfigKey, Object> parameters) throws SyncException;

    void startSync(SyncProfile profile, SyncDatabase[] databases, SyncType type) throws SyncException;

    /**
     * The number of local changes not synced yet in these databases.
     */
    int getPendingCount(SyncDatabase[] databases) throws SyncException;
}
