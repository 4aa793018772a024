package com.vallevel.api.sync.launcher;

/**
 * The databases the engine syncs.
 */
public enum SyncDatabase
{
    CONTACT
}
