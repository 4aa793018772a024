package com.vallevel.api.contactsimport.impl;

import android.content.Context;

import com.vallevel.api.contactsimport.Account;
import com.vallevel.api.contactsimport.ContactsImport;
import com.vallevel.api.contactsimport.ContactsImportException;
import com.vallevel.service.sync.AccountController;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.account.ContactAccountParserConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The accounts of the phone that match the account configuration. SIM accounts are those of the
 * types the configuration marks issim; the default account (the destination of imports) is the
 * first account AccountController flags default that is no SIM, else the first that is no SIM.
 */
public class ContactsImportImpl implements ContactsImport
{
    private final Context context;
    private final int accountConfigId;

    public ContactsImportImpl(Context context, int accountConfigId)
    {
        this.context = context;
        this.accountConfigId = accountConfigId;
    }

    @Override
    public List<Account> getAccounts(int kind, boolean withCount) throws ContactsImportException
    {
        List<ContactAccount> contactAccounts;
        Set<String> simTypes = new HashSet<String>();
        try
        {
            ContactAccountParserConfig config = new ContactAccountParserConfig();
            config.loadAndParse(context, accountConfigId);
            for (ContactAccount configAccount : config.getContactAccountComponents())
            {
                if (configAccount.isSim)
                {
                    simTypes.add(configAccount.type);
                }
            }
            contactAccounts = new AccountController(context, accountConfigId, false, false, null).getContactAccounts();
        }
        catch (SecurityException e)
        {
            throw new ContactsImportException("The contact accounts can't be read", e);
        }

        ContactAccount defaultAccount = null;
        for (ContactAccount contactAccount : contactAccounts)
        {
            if (!simTypes.contains(contactAccount.type) && (defaultAccount == null || (contactAccount.isDefault && !defaultAccount.isDefault)))
            {
                defaultAccount = contactAccount;
            }
        }

        List<Account> accounts = new ArrayList<Account>();
        for (ContactAccount contactAccount : contactAccounts)
        {
            boolean sim = simTypes.contains(contactAccount.type);
            if ((kind == ACCOUNTS_SIM && !sim) || (kind == ACCOUNTS_PHONE && sim))
            {
                continue;
            }
            if (withCount)
            {
                contactAccount.setContactsCount();
            }
            accounts.add(new Account(contactAccount.name, contactAccount.type, contactAccount == defaultAccount, sim,
                    contactAccount.contactCount));
        }
        return accounts;
    }
}
