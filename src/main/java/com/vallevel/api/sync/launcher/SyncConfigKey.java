package com.vallevel.api.sync.launcher;

/**
 * The sync parameters: the transfer mode, and the one to go back to after a full transfer.
 */
public enum SyncConfigKey
{
    SYNC_TRANSFER_MODE, SYNC_TRANSFER_MODE_AUTO
}
