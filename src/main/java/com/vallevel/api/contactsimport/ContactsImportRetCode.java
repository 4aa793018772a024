package com.vallevel.api.contactsimport;

/**
 * The result of an import: done, or the contacts to import could not be read.
 */
public enum ContactsImportRetCode
{
    OK, ERROR
}
