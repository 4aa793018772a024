package com.vallevel.api.contactsimport;

import java.util.List;

/**
 * Imports contacts from one account of the phone (a SIM) into another. The default account
 * comes first in the lists of accounts.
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

    /**
     * The accounts of one kind, without contact counts.
     */
    List<Account> getAccounts(int kind) throws ContactsImportException;

    /**
     * The account the next imports write into.
     */
    void setDestinationAccount(Account account) throws ContactsImportException;

    /**
     * Imports the contacts of these accounts (pimType 2: contacts) into the destination account,
     * telling the observers its steps.
     */
    void importContactsFromAccounts(List<Account> accounts, int pimType) throws ContactsImportException;

    void registerObserver(ContactsImportObserver observer) throws ContactsImportException;

    void unregisterObserver(ContactsImportObserver observer) throws ContactsImportException;
}
