/*
 * Copies an import API Account into the SDK's ContactAccount that the import controller takes for
 * sources and destination; name, type, default and SIM flags carry over, and no contact count is
 * copied.
 */
package com.vallevel.api.contactsimport.impl;

import com.vallevel.api.contactsimport.Account;
import com.vallevel.tools.account.ContactAccount;

/**
 * Conversions between the import API's accounts and the SDK's contact accounts.
 */
public class ContactsImportApiTools
{
    public static ContactAccount toContactAccount(Account account)
    {
        ContactAccount contactAccount = new ContactAccount();
        contactAccount.name = account.getName();
        contactAccount.type = account.getType();
        contactAccount.isDefault = account.isDefault();
        contactAccount.isSim = account.isSim();
        return contactAccount;
    }
}
