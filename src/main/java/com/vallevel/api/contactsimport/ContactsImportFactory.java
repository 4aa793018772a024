package com.vallevel.api.contactsimport;

import android.content.Context;

import com.vallevel.api.contactsimport.impl.ContactsImportImpl;

/**
 * Creates the contacts import for an account configuration (an XML resource id).
 */
public class ContactsImportFactory
{
    public static ContactsImport createInstance(Context context, int accountConfigId) throws ContactsImportException
    {
        return new ContactsImportImpl(context, accountConfigId);
    }
}
