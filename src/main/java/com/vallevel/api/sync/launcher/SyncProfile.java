package com.vallevel.api.sync.launcher;

/**
 * A sync profile handed to the engine as it is; null runs the default one.
 */
public class SyncProfile
{
}
