package com.vallevel.api.sync.launcher;

/**
 * The syncs run so far.
 */
public interface SyncHistoryList
{
    boolean isLastSyncSuspended();
}
