package com.vallevel.api.contactsimport;

/**
 * The contacts import could not read the accounts.
 */
public class ContactsImportException extends Exception
{
    public ContactsImportException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
