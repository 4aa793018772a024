package com.vallevel.api.sync.launcher;

/**
 * The keys of a database's sync configuration.
 */
public enum SyncDatabaseConfigKey
{
}
