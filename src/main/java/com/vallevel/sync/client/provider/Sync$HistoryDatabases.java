package com.vallevel.sync.client.provider;

import android.net.Uri;

import com.vallevel.service.impl.BAbstractDatabaseComponent;

/**
 * The databases synced in each session of the sync history: columns _id, history_id and
 * sourcetype.
 */
public final class Sync$HistoryDatabases
{
    public static final Uri CONTENT_URI = Uri.parse("content://" + BAbstractDatabaseComponent.getProviderAuthority() + "/sync/historydatabases");
}
