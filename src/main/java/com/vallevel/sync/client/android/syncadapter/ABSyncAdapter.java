package com.vallevel.sync.client.android.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.vallevel.app.CoreConfig;

/**
 * The contacts sync adapter of the SDK's account. It makes the account a writable contacts
 * account; the contacts themselves are synced by the SDK's sync launcher, so a sync the framework
 * runs (the "empty sync" AccountController requests) has nothing to transfer.
 */
public abstract class ABSyncAdapter extends AbstractThreadedSyncAdapter
{
    private final String accountName;

    public ABSyncAdapter(Context context, String accountName)
    {
        super(context, true);
        this.accountName = accountName;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
    {
        if (CoreConfig.DEBUG) Log.d(CoreConfig.LOG_TAG, "ABSyncAdapter - onPerformSync " + authority + " for " + account.name + " (adapter of " + accountName + ")");
    }
}
