package com.vallevel.api.contactsimport;

import java.util.List;

/**
 * Imports contacts from one account of the phone (a SIM) into another.
 */
public interface ContactsImport
{
    /** getAccounts kinds: every account, the SIM accounts, the phone's other accounts. */
    int ACCOUNTS_ALL = 0;
    int ACCOUNTS_SIM = 1;
    int ACCOUNTS_PHONE = 2;

    /**
     * The accounts of one kind, with their contact counts when withCount.
     */
    List<Account> getAccounts(int kind, boolean withCount) throws ContactsImportException;
}
