/*
 * Models one contacts account as a name/type pair with display, sync and permission flags, and
 * runs the Contacts provider and sync-framework queries that involve it. Equality and hashing use
 * only name and type, and sorting puts default accounts first. The sentinel pair written by
 * empty() stands for no account, and the query builders turn it into IS NULL clauses when raw
 * contacts are looked up. loadDefaultAccount and loadFirstValidAccount walk
 * AccountTools.getOrderedAccounts in order, copy the first suitable account into this object, and
 * fall back to empty(). Most queries need mContext, which is transient and must be restored with
 * setContext after deserialization.
 */
package com.vallevel.tools.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.database.TQuerySelection;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ContactAccount implements Serializable
{
    private static final String TAG = "ContactAccount - ";
    //
    // serialization
    //
    protected static final long serialVersionUID = 6034044314589513430L;
    /**
     * CoreConfig.DEBUG & false is always false, so the LOCAL_DEBUG-guarded logs below never run.
     */
    private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG & false;

    //
    // members
    //
    /**
     * current execution context
     */
    protected transient Context mContext = null;
    /**
     * account name (for instance an e-mail address)
     */
    public String name;
    /**
     * corresponding account type (for instance "com.google")
     */
    public String type;
    /**
     * authority of account sync adapter
     */
    public String authority;
    /**
     * account name when it is actually displayed in the application (for instance "google contacts" or "Home" or "Mobile"...
     */
    public CharSequence displayLabel;
    /**
     * account display icon (should be used when the account is displayed in a list of account)
     */
    public transient Drawable icon = null;
    /**
     * True if the current account is read-only
     */
    public boolean readOnly;
    /**
     * True if the current account is excluded
     */
    public boolean excluded;
    /**
     * True if current account is hidden from filters views and the likes but  not its contacts
     */
    public boolean hidden;
    /**
     *  Whether this contact have to be associated to the target provider OR its phone account
     */
    public int forcetotarget;
    /**
     * associated account id
     */
    public long syncAccountId;
    /**
     * Set from the parser's issim attribute or through setSim, and reset to false by empty().
     */
    public boolean isSim = false;
    /**
     * Filled by setContactsCount with the number of raw contact rows for this account. Neither
     * empty() nor the copy constructor touches it, so a copy starts at 0.
     */
    public long contactCount = 0;
    /**
     * account manufacturer
     */
    public String _manufacturer;
    /**
     * account model
     */
    public String _model;
    /**
     * Puts this account ahead of non-default ones in sAccountComparator. Only the copy constructor
     * and the XML parser set it, and empty() leaves it as it is.
     */
    public boolean isDefault;

    /**
     * Only stored and returned here. The XML parser turns it off for every configured account.
     */
    protected boolean mbNameVisisble = true;

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * Sentinel pair written by empty() and recognised by isEmpty(). The query builders treat
     * either value, ignoring case, like an empty string and emit IS NULL for it.
     */
    public static final String EMPTY_ACCOUNT_NAME = "emptyaccountname";
    public static final String EMPTY_ACCOUNT_TYPE = "emptyaccounttype";
    /**
     * Operation interdite (contact_view only)
     */
    public static final int MODE_READONLY = 1;
    /**
     * Ajout + Edition autorisée (contact_edit,contact_new,contact_view only)
     */
    public static final int MODE_READWRITE = 2;

    /**
     * Which stored account (or list of accounts) of AccountTools' preferences is meant.
     */
    public enum AccountInPrefs
    {
        LOCAL_ACCOUNT,
        SINGLE_ACCOUNT,
        NATIVE_ACCOUNT,
        MULTI_ACCOUNT
    }

    /**
     * Comparator used to sort accounts.
     */
    public static final Comparator<ContactAccount> sAccountComparator = new Comparator<ContactAccount>() {
      @Override
      public int compare(ContactAccount lhs, ContactAccount rhs) {

          // Default accounts sort first: a default lhs against a non-default rhs gives -1, and the
          // reverse gives 1.
          int result = lhs.isDefault() == rhs.isDefault() ? 0 : lhs.isDefault() ? -1 : 1;
          // Two non-default accounts are ordered by name. Two default accounts compare equal.
          if( result == 0 && false == lhs.isDefault() )
          {
              result = lhs.name.compareTo(rhs.name);
          }
          return result;
        }
    };

    //
    // constructors
    //
    public ContactAccount()
    {
        // forcetotarget and syncAccountId start at -1, meaning unset, and isDefault keeps its
        // false default.
        mContext = null;
        this.name = null;
        this.type = null;
        this.authority = null;
        this.displayLabel = null;
        this.icon = null;
        this.readOnly = false;
        this.excluded = false;
        this.hidden = false;
        this.forcetotarget = -1;
        this.syncAccountId = -1;
        this.isSim = false;
    }

    /**
     * Same defaults as the no-arg constructor, but the context is kept for later provider queries.
     */
    public ContactAccount(Context ctx)
    {
        this.mContext = ctx;
        this.name = null;
        this.type = null;
        this.authority = null;
        this.displayLabel = null;
        this.icon = null;
        this.readOnly = false;
        this.excluded = false;
        this.hidden = false;
        this.forcetotarget = -1;
        this.syncAccountId = -1;
        this.isSim = false;
    }

    public ContactAccount(Context ctx, String name, String type)
    {
        this.mContext = ctx;
        this.name = name;
        this.type = type;
        this.authority = null;
        this.icon = null;
        this.displayLabel = null;
        this.excluded = false;
        this.hidden = false;
        this.forcetotarget = -1;
        this.syncAccountId = -1;
        this.isSim = false;
        // This is the only constructor that asks the sync framework. setReadOnlyAuthority fills
        // authority and readOnly from the contacts sync adapter for the type, or marks the account
        // read-only when none exists.
        setReadOnlyAuthority(this.type);

    }

    /**
     * Takes readOnly from the caller without consulting sync adapters, so authority stays null.
     */
    public ContactAccount(Context ctx, String name, String type, boolean isReadOnly)
    {    
        this.mContext = ctx;
        this.name = name;
        this.type = type;
        this.icon = null;
        this.displayLabel = null;
        this.authority = null;
        this.readOnly = isReadOnly;
        this.excluded = false;
        this.hidden = false;
        this.forcetotarget = -1;
        this.syncAccountId = -1;
        this.isSim = false;
    }

    /**
     * Copies the identity, the flags and the same icon and context references. contactCount,
     * _manufacturer, _model and the name-visibility flag are not copied and keep their field
     * defaults.
     */
    public ContactAccount(ContactAccount ca)
    {    
        this.mContext = ca.mContext;
        this.name = ca.name;
        this.type = ca.type;
        this.icon = ca.icon;
        this.displayLabel = ca.displayLabel;
        this.authority = ca.authority;
        this.readOnly = ca.readOnly;
        this.excluded = ca.excluded;
        this.hidden = ca.hidden;
        this.forcetotarget = ca.forcetotarget;
        this.syncAccountId = ca.syncAccountId;
        this.isSim = ca.isSim;
        this.isDefault = ca.isDefault;
    }

    //
    // methods
    //
    public int hashCode()
    {
        // Hashes only name and type, matching equals. Two objects for the same account land in the
        // same set or map slot even when their flags differ.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }
    @Override
    public boolean equals (Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same runtime class, so a subclass instance never equals a plain
        // ContactAccount. A null name or type equals only another null.
        if (getClass() != obj.getClass())
            return false;
        ContactAccount other = (ContactAccount) obj;
        if (name == null)
        {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (type == null)
        {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        return true;
    }  

    public void setContext(Context ctx)
    {
        // Needed after deserialization, because mContext is transient and comes back null.
        mContext = ctx;
    }

    public void empty()
    {
        // Uses the sentinel strings rather than null, so isEmpty() and the query builders still
        // recognise the result. isDefault, contactCount, mContext, _manufacturer, _model and name
        // visibility are left untouched.
        name = EMPTY_ACCOUNT_NAME;
        type = EMPTY_ACCOUNT_TYPE;
        icon = null;
        displayLabel = null;
        readOnly = false;
        excluded = false;
        hidden = false;
        forcetotarget = -1;
        authority = null;
        this.isSim = false;
        this.syncAccountId = -1;
    }

    public boolean isNameVisible()
    {
        return mbNameVisisble;
    }

    public void setNameVisible(boolean bNameVisible)
    {
        this.mbNameVisisble = bNameVisible;
    }

    public boolean isDefault()
    {
        return isDefault;
    }

    public boolean isSim()
    {
        return isSim;
    }

    public void setSim(boolean isSim)
    {
        this.isSim = isSim;
    }

    public long getContactCount() {
        return contactCount;
    }

    public void setContactCount(int contactCount) {
        this.contactCount = contactCount;
    }

    public boolean isForceToTarget()
    {

        // True only when forcetotarget is positive, the device brand is not google, and the
        // running SDK level reaches forcetotarget. For example, forcetotarget 26 gives true on SDK
        // 28 and false on SDK 25; the default -1 always gives false.
        return (0 < this.forcetotarget && false == Build.BRAND.equalsIgnoreCase("google") ) ? Build.VERSION.SDK_INT >= this.forcetotarget : false;
    }

    public void loadDefaultAccount()
    {
        ContactAccount[] accounts = AccountTools.getOrderedAccounts(mContext);
        for( ContactAccount ca : accounts )
        {
            // Each candidate type is tested through this object's own readOnly and authority, so
            // on return those fields describe the chosen account.
            this.setReadOnlyAuthority(ca.type);
            if( false == readOnly )
            {
                this.name = ca.name;
                this.type = ca.type;
                // The first writable type in order wins. If none is writable, the loop ends and
                // empty() resets name, type, readOnly and authority.
                return;
            }
        }

        // Cas ou les comptes ne seraient pas assignés ou qu'ils seraient tous en mode "readonly"
        this.empty();
    }

    /**
     * Delegates unchanged to loadFirstValidAccount, returning the matching raw contact id or -1.
     */
    public long loadFirstValidAccountAndUpdateContact(long rowId) {
        // Returned or update with rawcontactId
        return this.loadFirstValidAccount(rowId);
    }

    /**
     * Selects raw contacts of this account, with empty or sentinel parts mapped to IS NULL.
     */
    public TQuerySelection getQuerySelection() {
        return getQuerySelection(this.name, this.type);
    }

    public TQuerySelection getQuerySelection(long contactId) {
        return getQuerySelection(contactId, this.name, this.type);
    }

    protected long loadFirstValidAccount(long id)
    {
        long rawContactId = -1;
        ContactAccount[] accounts = AccountTools.getOrderedAccounts(mContext);
        // A null context throws IllegalArgumentException to the caller instead of producing -1.
        if (mContext==null){
            throw new IllegalArgumentException("Don't call loadFirstValidAccount with a null context");
        }
        try {
            // A non-positive id skips the search and falls through to empty() and -1.
            if( id>0 )
            {
                for( ContactAccount ca : accounts )
                {
                    // Read-only accounts are skipped. The first query that returns a row ends the
                    // search, so the earliest writable account in getOrderedAccounts order holding
                    // a raw contact for this contact is adopted.
                    if( false == ca.readOnly )
                    {

                        // For id 42 and account a@b of type com.google, the combined selection
                        // reads contact_id=42 AND account_name=? AND account_type=?.
                        TQuerySelection querySelection = getQuerySelection(id, ca.name, ca.type);
                        Cursor c = null;
                        if (CoreConfig.TRACE_SQL) {
                            SqlTools.trace(TAG, "loadFirstValidAccount query uri="+ContactsContract.RawContacts.CONTENT_URI, StackTools.getCallStack());
                        }
                        c = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                           new String[] { ContactsContract.RawContacts._ID },
                           querySelection.selection.toString(), querySelection.getArgs(), null);
                        if( null != c )
                        {
                            if( c.moveToFirst() )
                            {
                                rawContactId = c.getLong(0);
                            }
                            c.close();
                        }
                        if(rawContactId != -1) {
                            this.name = ca.name;
                            this.type = ca.type;
                            this.readOnly = ca.readOnly;
                            return rawContactId;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // A provider failure is logged and treated like no match: the object is emptied and -1
            // is returned.
            Log.e(CoreConfig.LOG_TAG, TAG + "loadFirstValidAccount: exception: ", e);
        }
        this.empty();
        return -1;
    }

    public boolean isEmpty()
    {
        // Both parts must be empty, or both must be the sentinels. A mix, such as an empty name
        // with a real type, does not count as empty.
        return (TextUtils.isEmpty(this.type) && TextUtils.isEmpty(this.name)) || (EMPTY_ACCOUNT_TYPE.equals(this.type) && EMPTY_ACCOUNT_NAME.equals(this.name));
    }

    private TQuerySelection getQuerySelection(long id, String name, String type) {
        TQuerySelection querySelection = new TQuerySelection();
        // The contact id is written into the SQL as a literal. The account parts come from
        // getQuerySelection(name, type) and are joined with AND.
        querySelection.selection.append(ContactsContract.RawContacts.CONTACT_ID).append("=").append(id);
        querySelection.selection.append(" AND ");
        querySelection.append(getQuerySelection(name, type));
        return querySelection;
    }

    private TQuerySelection getQuerySelection(String name, String type) {
        TQuerySelection querySelection = new TQuerySelection();
        querySelection.selection.append(ContactsContract.RawContacts.ACCOUNT_NAME);
        // Empty or sentinel values become IS NULL with no argument. For example, name a@b with an
        // empty type yields account_name=? AND account_type IS NULL with the single argument a@b.
        if(TextUtils.isEmpty(name) || name.equalsIgnoreCase(EMPTY_ACCOUNT_NAME)) {
            querySelection.selection.append(" IS NULL");
        } else {
            querySelection.selection.append("=?");
            querySelection.args.add(name);
        }
        querySelection.selection.append(" AND ");
        querySelection.selection.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
        if(TextUtils.isEmpty(type) || type.equalsIgnoreCase(EMPTY_ACCOUNT_TYPE) ) {
            querySelection.selection.append(" IS NULL");
        } else {
            querySelection.selection.append("=?");
            querySelection.args.add( type );
        }
        return querySelection;
    }

    /**
     * set some more data in order to be able to display the current account nicely
     */
    public void setFullDataDescriptor()
    {
        // Without a context nothing is resolved, and label and icon stay as they were.
        if( null == mContext )
        {
            Log.w(CoreConfig.LOG_TAG,TAG + "setFullDataDescriptor: no context.");
            return;
        }
        // Runs only when the label is empty and the icon is null. After a match the icon gets at
        // least the default app icon, so later calls return here.
        if( false == TextUtils.isEmpty(displayLabel) || icon != null )
            return;

        try
        {
            AccountManager am = AccountManager.get(mContext);
            for( AuthenticatorDescription ad : am.getAuthenticatorTypes() )
            {
                // Only the first authenticator whose type equals this.type is used. With no match,
                // label and icon stay unset.
                if( ad.type.equals(this.type) )
                {
                    String packageName = ad.packageName;
                    PackageManager pm = mContext.getPackageManager();
                    // Label data
                    if( 0 != ad.labelId )
                    {
                        // labelId names a string in the authenticator's own package, hence
                        // PackageManager.getText with its packageName. A missing string leaves an
                        // empty label rather than null.
                        this.displayLabel = pm.getText(packageName, ad.labelId, null);
                        if( null == this.displayLabel )
                        {
                            if( CoreConfig.DEBUG )
                                Log.d(CoreConfig.LOG_TAG,TAG + "setFullDataDescriptor: LabelID provided, but label not found");
                            this.displayLabel = "";
                        }
                    }
                    else
                        this.displayLabel = "";

                    //  Label icon
                    if( 0 != ad.iconId )
                    {
                        this.icon = pm.getDrawable(packageName, ad.iconId, null);
                        if( null == this.icon )
                        {
                            if( LOCAL_DEBUG )
                                Log.d(CoreConfig.LOG_TAG,TAG + "setFullDataDescriptor: IconID provided, but drawable not found");
                            this.icon = mContext.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
                        }
                    }
                    else
                        this.icon = mContext.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is logged at debug level, and whatever was already assigned is kept.
            Log.d(CoreConfig.LOG_TAG,TAG + "setFullDataDescriptor: exception ",e);
        }
    }

    public  void enableAutoSync(boolean bSync)
    {
        // Returns without change when name or type is empty. ContactsContract.AUTHORITY is
        // com.android.contacts, so only contact syncing is switched.
        if( TextUtils.isEmpty(this.name) || TextUtils.isEmpty(this.type) )
        {
            return;
        }

        ContentResolver.setSyncAutomatically( new Account(this.name,this.type), ContactsContract.AUTHORITY, bSync );
    }

    public  boolean autoSyncEnabled()
    {
        if( TextUtils.isEmpty(this.name) || TextUtils.isEmpty(this.type) )
        {
            return false;
        }
        try
        {
            // True only when global auto-sync is on and this account also syncs contacts
            // automatically. A disabled master switch gives false even when the account flag is
            // set.
            return ContentResolver.getMasterSyncAutomatically() && ContentResolver.getSyncAutomatically( new Account(this.name,this.type), ContactsContract.AUTHORITY );
        }
        catch (Exception e)
        {
            Log.e(CoreConfig.LOG_TAG, TAG + "autoSyncEnabled: exception: ", e);
            return false;
        }
    }

    public  void enableSyncable(boolean bSync)
    {
        Account account = new Account(this.name,this.type);
        try
        {
            // 1 marks the account syncable for contacts and 0 marks it not syncable. Errors from
            // the sync framework are logged, not thrown.
            if( bSync)
            {
                ContentResolver.setIsSyncable( account, ContactsContract.AUTHORITY, 1 );
            }
            else
            {
                ContentResolver.setIsSyncable( account, ContactsContract.AUTHORITY, 0 );
            }
        }
        catch (Exception e)
        {
            Log.e(CoreConfig.LOG_TAG, TAG + "enableSyncable: exception: ", e);
        }
    }

    public void setReadOnlyAuthority(String type)
    {
        try
        {
            for( SyncAdapterType currentAdapter : ContentResolver.getSyncAdapterTypes())
            {
                // Finds the contacts sync adapter registered for the given account type. A null
                // type never matches.
                if(  "com.android.contacts".equalsIgnoreCase(currentAdapter.authority ) && currentAdapter.accountType.equals(type ) )
                {  
                    this.authority = currentAdapter.authority;
                    // An adapter that cannot upload local changes makes the account read-only.
                    this.readOnly = currentAdapter.supportsUploading() ? false : true;
                    if( LOCAL_DEBUG )
                        Log.d(CoreConfig.LOG_TAG, TAG + "setReadOnlyAuthority: type=" + type + ", auth=" + this.authority + ", readonly=" + this.readOnly );
                    return;
                }
            }
        }
        catch (Exception e)
        {
            Log.e(CoreConfig.LOG_TAG, TAG + "setReadOnlyAuthority: exception: ", e);
        }
        // Reached when no adapter matches or the lookup fails. readOnly becomes true, while
        // authority keeps its previous value.
        this.readOnly = true;
        if( LOCAL_DEBUG )
            Log.d(CoreConfig.LOG_TAG, TAG + "setReadOnlyAuthority: sync adapter not found for type=" + type + ", set readonly=" + this.readOnly );
    }

    public void setContactAuthority() {
        // Sets the contacts authority directly, without checking that a sync adapter exists.
        // readOnly is left unchanged.
        this.authority = ContactsContract.AUTHORITY;
    }

    public long getRawContactId(long contactId) {
        long rowId = -1;
        TQuerySelection querySelection = new TQuerySelection();
        // Returns -1 at once for a non-positive id or a missing context.
        if(contactId>0 && this.mContext != null) {
            // no account sync found from AccountManager (no sync adapter for this type, or no sync account for it)
            // set default account
            if(this.isEmpty()) {
                if( LOCAL_DEBUG )
                    Log.d(CoreConfig.LOG_TAG, TAG + "setRawContactId loadFirstValidAccountAndUpdateContact for ContactId "+contactId);
                // For an empty account, the first writable account holding this contact is adopted
                // into this object. When none is found, the object stays empty and the selection
                // falls back to contact_id alone, so a raw contact from any account, read-only
                // ones included, may be returned.
                rowId = this.loadFirstValidAccountAndUpdateContact(contactId);
                if( rowId == -1) {
                    querySelection.selection.append(ContactsContract.RawContacts.CONTACT_ID).append("=").append(contactId);
                }
            } else {
                if( LOCAL_DEBUG )
                    Log.d(CoreConfig.LOG_TAG, TAG + "setRawContactId Use Default account for ContactId "+contactId + " account name " + this.name + " type " + this.type);
                rowId = -1;
                // An account that is set restricts the lookup to its own raw contacts:
                // contact_id=N AND account_name=? AND account_type=?.
                querySelection.append(this.getQuerySelection(contactId));
            }

            if(rowId==-1) {
                try {
                    if( LOCAL_DEBUG )
                        Log.d(CoreConfig.LOG_TAG, TAG + "setRawContactId Use default selection for ContactId "+contactId + " selection "+querySelection.selection.toString());
                    Cursor c = null;
                    if (CoreConfig.TRACE_SQL) {
                        SqlTools.trace(TAG, "getRawContactId query uri="+ContactsContract.RawContacts.CONTENT_URI, StackTools.getCallStack());
                    }
                    c = this.mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                       new String[] { ContactsContract.RawContacts._ID },
                       querySelection.selection.toString(),
                       querySelection.getArgs(), null);
                    if( null != c ) {
                        // Only the first row is taken, and no sort order is given, so when several
                        // raw contacts match, the provider decides which one is returned. No row
                        // gives -1.
                        rowId = c.moveToFirst() ? c.getLong(0) : -1;
                        c.close();
                    }
                }
                catch (Exception e) {
                    Log.e(CoreConfig.LOG_TAG, TAG + "setRawContactId: exception: ", e);
                }
            }
        }
        return rowId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public String toString() {
        // Produces name/type, for example a@b/com.google; a null part prints as null.
        return new StringBuilder().append( this.getName()).append("/").append( this.getType() ).toString();
    }

    public void setContactsCount() {
        if(LOCAL_DEBUG)
            Log.d(CoreConfig.LOG_TAG, TAG + "setContactsCount()");

        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(type)) {
            Uri contactsUri = ContactsContract.RawContacts.CONTENT_URI;

            StringBuilder accountFilter = new StringBuilder();
            List<String> accountParams = new ArrayList<String>();

            // Builds deleted<>1 AND ((account_name=? AND account_type=? )), so raw contacts
            // flagged deleted are not counted. Name and type are bound as arguments.
            accountFilter.append(ContactsContract.RawContacts.DELETED).append("<>1").append(" AND (").append("(").append(ContactsContract.RawContacts.ACCOUNT_NAME).append("=?")
            .append(" AND ").append(ContactsContract.RawContacts.ACCOUNT_TYPE).append("=?").append(" )");
            accountParams.add(name);
            accountParams.add(type);

            accountFilter.append( ")");
            try {
                String[] arrayparams = new String[accountParams.size()];
                accountParams.toArray(arrayparams);
                Cursor cursor;
                if (CoreConfig.TRACE_SQL) {
                    SqlTools.trace(TAG, "startQuery uri="+ContactsContract.RawContacts.CONTENT_URI + ", CALLER=", StackTools.getCallStack());
                }
                cursor = this.mContext.getContentResolver().query(contactsUri, new String[] {
                   ContactsContract.RawContacts._ID
                }, accountFilter.toString(), arrayparams, null);
                if (cursor != null) {
                    // Counts raw contact rows, not aggregated contacts. With a null cursor or an
                    // exception, including a missing context, contactCount keeps its old value.
                    this.contactCount = cursor.getCount();
                    cursor.close();
                }
            }
            catch (Exception e) {
                Log.e(CoreConfig.LOG_TAG, TAG + "setContactsCount ", e);
            }
        } else {
            // Only a truly empty name or type is rejected here. The sentinel strings from empty()
            // pass the check and are queried as literal values.
            Log.e(CoreConfig.LOG_TAG, TAG + "setContactsCount() invalid account");
        }
    } 
}
