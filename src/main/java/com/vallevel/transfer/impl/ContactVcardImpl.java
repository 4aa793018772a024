/*
 * Implements the vCard transfer interface by delegating export to StreamProcessor, stream import
 * to PimProcessor and SIM-to-device import to ContactsImportControllerSim. open must succeed
 * before the counting, export, stream import and partially-transferred calls, which otherwise
 * throw IllegalStateException through ensureInitialized. close clears that flag and closes both
 * processors, and open and close share one lock object. importContacts never checks the flag, and
 * getRemainingCount checks it only on the path that reads the export total.
 */
package com.vallevel.transfer.impl;

import android.content.Context;
import android.util.Log;

import com.vallevel.api.contactsimport.Account;
import com.vallevel.api.contactsimport.ContactsImport;
import com.vallevel.api.contactsimport.ContactsImportException;
import com.vallevel.api.contactsimport.ContactsImportFactory;
import com.vallevel.api.contactsimport.impl.ContactsImportApiTools;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.contactsimport.ContactsImportControllerSim;
import com.vallevel.service.sync.AccountController;
import com.vallevel.sync.client.devices.DeviceFactory;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.transfer.IContactImportListener;
import com.vallevel.transfer.IContactVcard;
import com.vallevel.transfer.IPIMPartiallyTransferredItem;
import com.vallevel.transfer.ITransferListener;
import com.vallevel.transfer.client.StreamProcessor;
import com.vallevel.transfer.parser.xml.XmlParserException;
import com.vallevel.transfer.server.handler.pim.PimProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

public class ContactVcardImpl implements IContactVcard {

    /**
     * Package-visible so ContactImportListener logs under the same tag; the trailing separator
     * also lets it prefix messages logged under CoreConfig.LOG_TAG.
     */
    static final String TAG = ContactVcardImpl.class.getSimpleName() + " - ";

    private boolean initialized;
    /**
     * With the default true, getRemainingCount returns 0 without querying any accounts.
     */
    private boolean exportAll = true;

    private StreamProcessor streamProcessor;
    private PimProcessor pimProcessor;

    private Object lock = new Object();

    private Context context;
    private int accountId;
	/**
	 * Read only by getRemainingCount, to pick the contacts import instance; the export and the SIM
	 * import use accountId.
	 */
	private int sourceId;

    /**
     * The export side does nothing until open, since the StreamProcessor constructor only stores
     * the context.
     */
    public ContactVcardImpl(Context context, boolean exportAll, int accountId, int sourceId) throws IOException
    {
        this.context = context;
        DeviceFactory.init(this.context);

        this.accountId = accountId;
		this.sourceId = sourceId;
        this.exportAll = exportAll;

        streamProcessor = new StreamProcessor(this.context);
        pimProcessor = new PimProcessor(this.context, new AccountController(this.context, this.accountId, true, false, null), 2);
    }

    /**
     * Exports all contacts and passes -1 as source id, which getRemainingCount never reads because
     * exportAll is true.
     */
    public ContactVcardImpl(Context context, int accountId) throws IOException
    {
        this(context, true, accountId, -1);
    }

    @Override
    public final void open() throws IOException
    {
        // A second open after success does nothing. If startExport or pimProcessor.open throws,
        // initialized stays false and open can be called again.
        if(!initialized)
        {
            synchronized (lock)
            {
                streamProcessor.startExport(exportAll, accountId);
                pimProcessor.open();
                initialized = true;

            }
        }
    }

    @Override
    public final int getProcessedCount()
    {
        ensureInitialized();
        return streamProcessor.getProcessedCount();
    }

    /**
     * Sums the positive contact counts of the accounts from the import source and subtracts the
     * export total, clamping at 0. For example, accounts of 120 and 30 with an export total of 100
     * give 50, while an export total of 200 gives -50, reported as 0. A ContactsImportException is
     * logged, not thrown, and the count gathered so far is returned.
     */
    @Override
    public final int getRemainingCount()
    {
        int count = 0;
        if(!exportAll)
        {
            try
            {
                ContactsImport ci = com.vallevel.api.contactsimport.ContactsImportFactory.createInstance(context, sourceId);
                if(ci != null)
                {
                    List<Account> accounts = ci.getAccounts(2, true);
                    if(accounts != null)
                    {
                        for(Iterator<Account> iterator = accounts.iterator(); iterator.hasNext();)
                        {
                            Account account = iterator.next();
                            // Accounts reporting zero or a negative count are skipped, so they
                            // cannot lower the sum.
                            if(account.getContactCount() > 0L)
                            {
                                count += account.getContactCount();
                            }
                        }

                        // Only this path requires open; when the instance is not open it throws
                        // IllegalStateException rather than reporting a count.
                        ensureInitialized();
                        int retrievedContacts = streamProcessor.getTotalCount();
                        count -= retrievedContacts;
                    } else
                    {
                        count = 0;
                    }
                    if(count < 0)
                    {
                        count = 0;
                    }
                }
            }
            catch(ContactsImportException e)
            {
                Log.e(CoreConfig.LOG_TAG, TAG, e);
            }
        }
        return count;
    }

    @Override
    public final InputStream exportToStream(ITransferListener listener, String filepath)
    {
        ensureInitialized();
        return streamProcessor.exportToStream(listener, filepath);
    }

    @Override
    public final void importFromStream(InputStream is, ITransferListener listener)
        throws IOException
    {
        // initialized stays true after the PIM processor is closed below, so the guard alone does
        // not show whether that processor is still open.
        ensureInitialized();

        if(pimProcessor != null)
        {
            try
            {
                pimProcessor.importFromStream(is, listener);
            }
            catch(XmlParserException e)
            {
                switch(e.getExceptionType())
                {
                // Exception type 4 is dropped silently. Every other type is logged and, once the
                // PIM processor is closed, rethrown as an IOException, so the import fails.
                case 4:
                    break;

                default:
                    Log.e(CoreConfig.LOG_TAG, TAG, e);
                    pimProcessor.close();
                    throw new IOException(e);
                }
            }
            // The PIM processor is closed after each import that returns here.
            pimProcessor.close();
            return;
        } else
        {
            throw new IOException("Invalid parameter");
        }
    }

    @Override
    public final void close()
    {
        synchronized (lock)
        {
            // The flag is cleared first, so after close every guarded call throws until open runs
            // again.
            initialized = false;
            if(pimProcessor != null)
            {
                pimProcessor.close();
            }
            if(streamProcessor != null)
            {
                streamProcessor.close();
            }
        }
    }

    @Override
    public final List<IPIMPartiallyTransferredItem> getPartiallyTransferredItems()
    {
        ensureInitialized();
        return pimProcessor.getPartiallyTransferredItems();
    }

    /**
     * Pairs the first default account with the first SIM account found in the same list, in list
     * order. It then imports the SIM contacts into the default account through a fresh
     * ContactImportListener, so the tallies start from zero on each call.
     */
    @Override
    public final void importContacts(final IContactImportListener importListener)
    {
        try
        {
            ContactsImport contactsImport;
            Account account;
            contactsImport = ContactsImportFactory.createInstance(context, accountId);

            if (contactsImport != null) {

                boolean isContactDefaultGot = false;
                boolean isSimContactsGot = false;
                ContactImportListener contactImportListener = new ContactImportListener(this, importListener);
                List<Account> accounts = contactsImport.getAccounts(0, false);
                for (Iterator<Account> iterator = accounts.iterator(); iterator.hasNext(); ) {
                    account = (Account) iterator.next();
                    if (account.isDefault()) {
                        isContactDefaultGot = true;

                        // The SIM search restarts at the head of the list, so a SIM account listed
                        // before the default one is still found.
                        for (Iterator<Account> iterator1 = accounts.iterator(); iterator1.hasNext(); ) {
                            Account sim = (Account) iterator1.next();
                            if (sim.isSim()) {
                                isSimContactsGot = true;

                                ContactAccount[] simAccounts = new ContactAccount[]{ContactsImportApiTools.toContactAccount(sim)};
                                ContactAccount contactDefaultAccount = ContactsImportApiTools.toContactAccount(account);
                                ContactsImportControllerSim bContactsImportController = new ContactsImportControllerSim(context, contactImportListener, null, simAccounts, contactDefaultAccount, 2);
                                // startImport runs only when startQuery reports success; otherwise
                                // the method returns after logging, and the listener receives no
                                // callbacks.
                                if (bContactsImportController.startQuery()) {
                                    bContactsImportController.startImport();
                                } else {
                                    Log.e(TAG, " importContacts - startQuery failed no import invoked ");
                                    return;
                                }
                                break;
                            }

                        }
                        break;
                    }
                }

                // Missing accounts are only logged; no exception reaches the caller and the
                // listener is never called.
                if (!isContactDefaultGot) {
                    Log.e(TAG, "No default account");
                    return;
                } else if (!isSimContactsGot) {
                    Log.e(TAG, "No Sim account");
                    return;
                }
            } else {
                Log.e(TAG, "Instance of contactsImport is null ");
            }
        } catch (InterruptedException e) {
            Log.e(TAG, " importContacts - InterruptedException: " + e);
            // Restores the interrupt flag that the exception cleared, so code up the stack can
            // still see the interruption.
            Thread.currentThread().interrupt();
        } catch (ContactsImportException e) {
            Log.e(TAG, "ContactsImportException: " + e);
        }
    }

    /**
     * The exception is unchecked, so the interface methods that call this need not declare it.
     */
    private void ensureInitialized()
    {
        if(!initialized)
        {
            throw new IllegalStateException("Not initialized");
        } else
        {
            return;
        }
    }

}
