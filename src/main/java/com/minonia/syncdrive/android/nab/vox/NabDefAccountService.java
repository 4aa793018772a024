/*
 * On API levels above 14, creation loads the secondary account configuration and lists the
 * contacts accounts. Only when none of them is writable does it let the base sync adapter service
 * create its account and then move raw contacts that have no account type and name into it;
 * otherwise it stops. When the base service reports it has started, the API launcher instance is
 * closed and the service stops.
 */
package com.minonia.syncdrive.android.nab.vox;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.vallevel.api.ApiException;
import com.vallevel.api.ApiLauncherFactory;
import com.vallevel.sync.client.android.syncadapter.ABSyncAdapter;
import com.vallevel.sync.client.android.syncadapter.SyncAdapterContactsService;
import com.vallevel.tools.account.AccountTools;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.account.ContactAccountParserConfig;

import java.util.List;

/**
 * Service that creates a default contacts account when no writable contacts
 * account exists on the device, and moves the contacts without an account
 * into it.
 */
@SuppressLint("NewApi")
public class NabDefAccountService extends SyncAdapterContactsService
{
    /**
     * Set in onCreate from getBaseContext and used again in onServiceStarted to close the API
     * launcher instance.
     */
    private Context context;

    /**
     * convenience class.
     */
    class DefABSyncAdapter extends ABSyncAdapter
    {
        public DefABSyncAdapter( Context context, String accountName )
        {
            super(context, accountName);
        }
    }

    @Override
    protected ABSyncAdapter createSyncAdapter( Context context, String accountName )
    {
        return new DefABSyncAdapter( context, accountName );
    }

    @Override
    public void onCreate()
    {
        context = getBaseContext();
        // The comparison excludes level 14 itself, so only level 15 and above take this path; the
        // rest log a warning and stop.
        if ( Build.VERSION.SDK_INT > 14 )
        {
            try
            {
                ContactAccountParserConfig contactAccountParserConfig = new ContactAccountParserConfig();
                contactAccountParserConfig.loadAndParse(context, R$xml.apiConfigXmlSecondary);

                // A null result is treated below like an empty list, meaning no writable account
                // was found.
                List<ContactAccount> accountList = AccountTools.getContactsAccounts(context, false, contactAccountParserConfig.getContactAccountComponents(), contactAccountParserConfig.getMode());
                if ( accountList != null && !accountList.isEmpty()){}

                boolean anyAccountsSyncable = false;

                if ( accountList != null )
                {
                    // Stops at the first account whose readOnly flag is false; one writable
                    // account is enough to skip creating the default account.
                    for ( int i = 0; i < accountList.size(); i++ )
                    {
                        ContactAccount BeonmobileAccountInfo = accountList.get(i);

                        if (BeonmobileAccountInfo.readOnly == false)
                        {
                            anyAccountsSyncable = true;
                            break;
                        }
                    }
                }

                if (!anyAccountsSyncable)
                {
                    // These base-class flags are assigned before super.onCreate() runs, so the
                    // base class already sees them while it creates its account: no automatic
                    // sync, syncable set to 1, no account removal and no display options.
                    this._bSyncAutomatically = false;
                    this._iSynccable = 1;
                    this._syncAccountAllowRemoval = false;
                    this._displayOptionsEnable = false;
                    super.onCreate();

                    // Contacts are moved only when the account was created and both its type and
                    // name are known.
                    if (this._bHasBeenCreated && this._accountType != null && this._accountName != null)
                    {
                        ContentValues values = new ContentValues(2);
                        values.put(RawContacts.ACCOUNT_TYPE, this._accountType);
                        values.put(RawContacts.ACCOUNT_NAME, this._accountName);

                        // The selection uses IS NULL because an = comparison never matches NULL in
                        // SQL; it picks raw contacts with neither type nor name and gives them the
                        // new account, with no selection arguments.
                        context.getContentResolver().update(RawContacts.CONTENT_URI, values, RawContacts.ACCOUNT_TYPE + " IS NULL AND " + RawContacts.ACCOUNT_NAME + " IS " + "NULL",
                                null);
                    }
                    else if (!this._bHasBeenCreated)
                    {
                        Log.e("NabDefAccountService - ", "onCreate - Default account not created because account type or account name is null.");
                    }
                }
                else
                {
                    // A writable account already exists, so no default account is needed and the
                    // service ends.
                    this.stopSelf();
                }
            }
            catch( Exception e )
            {
                // Failures in parsing, the account query or the update are logged here; this path
                // does not call stopSelf.
                Log.e("NabDefAccountService - ", "onCreate getInstance exception", e);
            }
        }
        else
        {
            Log.w("NabDefAccountService - ", "onCreate feature not supported on android < 4.0");
            this.stopSelf();
        }
    }

    @Override
    public void onServiceStarted()
    {   
        // The base class is notified first; the service then stops itself even when closing the
        // launcher instance throws.
        super.onServiceStarted();
        try {
            ApiLauncherFactory.closeInstance(context, true);
        } catch (ApiException e) {
            Log.e("NabDefAccountService - ", "onClose: exception" + e);
        }   
        this.stopSelf();
    }
}
