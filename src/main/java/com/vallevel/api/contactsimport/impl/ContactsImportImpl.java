/*
 * Lists the phone's contact accounts filtered by SIM status and runs an import from chosen source
 * accounts into a chosen destination, reporting progress to observers. getAccounts re-reads the
 * configuration on every call to learn which account types are SIM, then asks AccountController
 * for the real accounts and picks the default among them. importContactsFromAccounts converts the
 * API accounts to ContactAccount, drives a ContactsImportControllerSim through startQuery and then
 * startImport, and maps its callbacks onto START_IMPORT, SENDING_ITEMS and END_IMPORT.
 * setDestinationAccount must be called before any import. The observer list is guarded by this
 * object's lock and copied before each notification.
 */
package com.vallevel.api.contactsimport.impl;

import android.content.Context;

import com.vallevel.api.contactsimport.Account;
import com.vallevel.api.contactsimport.ContactsImport;
import com.vallevel.api.contactsimport.ContactsImportException;
import com.vallevel.api.contactsimport.ContactsImportObserver;
import com.vallevel.api.contactsimport.ContactsImportRetCode;
import com.vallevel.api.contactsimport.ContactsImportState;
import com.vallevel.api.contactsimport.ContactsImportStateKey;
import com.vallevel.service.contactsimport.BContactsImportController;
import com.vallevel.service.contactsimport.ContactsImportControllerSim;
import com.vallevel.service.sync.AccountController;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.account.ContactAccountParserConfig;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The accounts of the phone that match the account configuration. SIM accounts are those of the
 * types the configuration marks issim; the default account (the destination of imports) is the
 * first account AccountController flags default that is no SIM, else the first that is no SIM; it
 * is listed first. Imports run on the caller's thread through ContactsImportControllerSim.
 */
public class ContactsImportImpl implements ContactsImport
{
    private final Context context;
    private final int accountConfigId;
    /**
     * Guarded by this object's monitor; notifyObservers walks a copy, so an observer may register
     * or unregister from inside its callback without a ConcurrentModificationException.
     */
    private final List<ContactsImportObserver> observers = new ArrayList<ContactsImportObserver>();
    /**
     * Null until setDestinationAccount is called; importContactsFromAccounts throws while it is
     * null.
     */
    private Account destination;

    public ContactsImportImpl(Context context, int accountConfigId)
    {
        this.context = context;
        this.accountConfigId = accountConfigId;
    }

    @Override
    public List<Account> getAccounts(int kind, boolean withCount) throws ContactsImportException
    {
        List<ContactAccount> contactAccounts;
        // An account counts as SIM only by its type, so every account whose type the configuration
        // flags isSim is a SIM account, whatever its name.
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
            // Only SecurityException is caught and rewrapped as the checked
            // ContactsImportException; other runtime failures of the parser or AccountController
            // pass through unchanged.
            throw new ContactsImportException("The contact accounts can't be read", e);
        }

        ContactAccount defaultAccount = null;
        for (ContactAccount contactAccount : contactAccounts)
        {
            // The first non-SIM account becomes the pick; a later non-SIM one replaces it only if
            // it is flagged isDefault and the current pick is not, so the first flagged one wins.
            // For example [SIM A, B, C default, D default] yields C. The pick is made over all
            // accounts whatever the kind, so a list of kind ACCOUNTS_SIM marks none as default.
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
                // Only accounts kept by the kind filter are counted; without withCount,
                // contactCount is passed on as it already stands.
                contactAccount.setContactsCount();
            }
            // The default is inserted at index 0, shifting the accounts already added; all others
            // are appended in order. With ACCOUNTS_ALL and [B, C default, D] the result is [C, B,
            // D].
            accounts.add(contactAccount == defaultAccount ? 0 : accounts.size(), new Account(contactAccount.name,
                    contactAccount.type, contactAccount == defaultAccount, sim, contactAccount.contactCount));
        }
        return accounts;
    }

    @Override
    public List<Account> getAccounts(int kind) throws ContactsImportException
    {
        return getAccounts(kind, false);
    }

    @Override
    public void setDestinationAccount(Account account) throws ContactsImportException
    {
        destination = account;
    }

    @Override
    public synchronized void registerObserver(ContactsImportObserver observer) throws ContactsImportException
    {
        if (!observers.contains(observer))
        {
            observers.add(observer);
        }
    }

    @Override
    public synchronized void unregisterObserver(ContactsImportObserver observer) throws ContactsImportException
    {
        observers.remove(observer);
    }

    @Override
    public void importContactsFromAccounts(List<Account> accounts, int pimType) throws ContactsImportException
    {
        // Checked before any conversion, so no controller is built without a destination.
        if (destination == null)
        {
            throw new ContactsImportException("No destination account", null);
        }
        ContactAccount[] sources = new ContactAccount[accounts.size()];
        for (int i = 0; i < sources.length; i++)
        {
            sources[i] = ContactsImportApiTools.toContactAccount(accounts.get(i));
        }
        // Slot 0 counts results of -1, slot 1 results of -4, slot 2 any other result. It is an
        // array so the anonymous listener can increment it, and notifyEnd reads the same array on
        // either end path.
        final long[] counts = new long[3];
        BContactsImportController controller = new ContactsImportControllerSim(context,
                new BContactsImportController.IImportEventListener()
                {
                    @Override
                    public boolean onImportState(int state, String itemDescription, long itemSynced, long totalToSync, int importResult)
                    {
                        // A fresh map per callback, so an observer that keeps one never sees
                        // values from a later event; ITEMS_COUNT carries totalToSync in every
                        // state.
                        Map<ContactsImportStateKey, Object> informations = new EnumMap<ContactsImportStateKey, Object>(ContactsImportStateKey.class);
                        informations.put(ContactsImportStateKey.ITEMS_COUNT, totalToSync);
                        // State 0 maps to START_IMPORT, state 1 to SENDING_ITEMS, and any other
                        // value to END_IMPORT, whose code is OK only when importResult is -1.
                        if (state == 0)
                        {
                            notifyObservers(ContactsImportState.START_IMPORT, informations);
                        }
                        else if (state == 1)
                        {
                            // Traced: importResult -1 increments counts[0] (imported), -4
                            // increments counts[1] (partially imported), and for example 0 or -2
                            // increments counts[2] (not imported).
                            counts[importResult == -1 ? 0 : importResult == -4 ? 1 : 2]++;
                            informations.put(ContactsImportStateKey.ITEM_POSITION, itemSynced);
                            informations.put(ContactsImportStateKey.ITEM_DISPLAY_NAME, itemDescription);
                            notifyObservers(ContactsImportState.SENDING_ITEMS, informations);
                        }
                        else
                        {
                            notifyEnd(informations, importResult == -1 ? ContactsImportRetCode.OK : ContactsImportRetCode.ERROR, counts);
                        }
                        return true;
                    }
                }, null, sources, ContactsImportApiTools.toContactAccount(destination), pimType);
        // When startQuery returns false, observers get END_IMPORT with ERROR and ITEMS_COUNT 0,
        // possibly without any START_IMPORT, and startImport is never called.
        if (!controller.startQuery())
        {
            Map<ContactsImportStateKey, Object> informations = new EnumMap<ContactsImportStateKey, Object>(ContactsImportStateKey.class);
            informations.put(ContactsImportStateKey.ITEMS_COUNT, 0L);
            notifyEnd(informations, ContactsImportRetCode.ERROR, counts);
            return;
        }
        try
        {
            controller.startImport();
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is restored before wrapping, so code further up the caller's
            // thread can still see the interruption.
            Thread.currentThread().interrupt();
            throw new ContactsImportException("Import interrupted", e);
        }
    }

    /**
     * Adds ERROR_CODE and the three counts, autoboxed to Long as ContactsImportStateKey documents,
     * to a map that already holds ITEMS_COUNT.
     */
    private void notifyEnd(Map<ContactsImportStateKey, Object> informations, ContactsImportRetCode code, long[] counts)
    {
        informations.put(ContactsImportStateKey.ERROR_CODE, code);
        informations.put(ContactsImportStateKey.ITEMS_IMPORTED, counts[0]);
        informations.put(ContactsImportStateKey.ITEMS_PARTIALLY_IMPORTED, counts[1]);
        informations.put(ContactsImportStateKey.ITEMS_NOT_IMPORTED, counts[2]);
        notifyObservers(ContactsImportState.END_IMPORT, informations);
    }

    private void notifyObservers(ContactsImportState state, Map<ContactsImportStateKey, Object> informations)
    {
        List<ContactsImportObserver> targets;
        // Copied under the lock and called outside it, so no observer runs while holding this
        // monitor; observers run on the thread that fires the event.
        synchronized (this)
        {
            targets = new ArrayList<ContactsImportObserver>(observers);
        }
        for (ContactsImportObserver observer : targets)
        {
            observer.onImportState(state, informations);
        }
    }
}
