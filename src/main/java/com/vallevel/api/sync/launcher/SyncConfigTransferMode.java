package com.vallevel.api.sync.launcher;

/**
 * A transfer mode: everything.
 */
public enum SyncConfigTransferMode
{
    SYNC_TRANSFER_MODE_ALL
}
