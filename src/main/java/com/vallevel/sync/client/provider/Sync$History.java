package com.vallevel.sync.client.provider;

import android.net.Uri;

import com.vallevel.service.impl.BAbstractDatabaseComponent;

/**
 * The sync history table: one row per sync session, with columns _id, date and status.
 */
public final class Sync$History
{
    public static final Uri CONTENT_URI = Uri.parse("content://" + BAbstractDatabaseComponent.getProviderAuthority() + "/sync/history");
}
