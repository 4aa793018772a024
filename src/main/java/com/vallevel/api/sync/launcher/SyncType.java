package com.vallevel.api.sync.launcher;

/**
 * Who asked for a sync: the schedule or the user.
 */
public enum SyncType
{
    SYNC_TYPE_MODE_SCHEDULED, SYNC_TYPE_MODE_MANUAL
}
