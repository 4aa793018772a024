package com.vallevel.sync.client.android.syncadapter;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;

/**
 * The service of the SDK's contacts account (type: the package name, name: the app's label).
 * onCreate creates the account with the sync settings the subclass sets in the fields, then calls
 * onServiceStarted. It answers the sync framework with the subclass's sync adapter and the
 * account manager with an authenticator that has no credentials to manage.
 */
public abstract class SyncAdapterContactsService extends Service
{
    protected boolean _bSyncAutomatically = true;
    protected int _iSynccable = 1;
    protected boolean _syncAccountAllowRemoval = true;
    protected boolean _displayOptionsEnable = true;
    /**
     * True when onCreate added the account.
     */
    protected boolean _bHasBeenCreated = false;
    protected String _accountType;
    protected String _accountName;

    private ABSyncAdapter syncAdapter;
    private Authenticator authenticator;

    protected abstract ABSyncAdapter createSyncAdapter(Context context, String accountName);

    @Override
    public void onCreate()
    {
        super.onCreate();
        _accountType = getPackageName();
        _accountName = getApplicationInfo().loadLabel(getPackageManager()).toString();
        _bHasBeenCreated = AccountManager.get(this).addAccountExplicitly(new Account(_accountName, _accountType), null, null);
        onServiceStarted();
    }

    /**
     * Applies the sync settings to the account, and makes its contacts visible when display
     * options are enabled.
     */
    public void onServiceStarted()
    {
        Account account = new Account(_accountName, _accountType);
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, _iSynccable);
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, _bSyncAutomatically);
        if (_displayOptionsEnable)
        {
            ContentValues values = new ContentValues(3);
            values.put(ContactsContract.Settings.ACCOUNT_NAME, _accountName);
            values.put(ContactsContract.Settings.ACCOUNT_TYPE, _accountType);
            values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
            getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, values);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction()))
        {
            if (authenticator == null)
                authenticator = new Authenticator(this);
            return authenticator.getIBinder();
        }
        if (syncAdapter == null)
            syncAdapter = createSyncAdapter(this, _accountName);
        return syncAdapter.getSyncAdapterBinder();
    }

    /**
     * The account has no password or token: every credential request is unsupported, and its
     * removal is allowed as _syncAccountAllowRemoval says.
     */
    private class Authenticator extends AbstractAccountAuthenticator
    {
        Authenticator(Context context)
        {
            super(context);
        }

        @Override
        public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account)
        {
            Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, _syncAccountAllowRemoval);
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
        {
            throw new UnsupportedOperationException();
        }
    }
}
