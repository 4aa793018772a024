/*
 * Works in two calls: startQuery opens a cursor over the ids of the SIM accounts' non-deleted raw
 * contacts, and startImport walks that cursor, copies each raw contact through copy and reports
 * progress through notifyState. startImport needs an earlier startQuery that returned true, since
 * it reads the cursor set there, and it closes that cursor, so each import needs a fresh query.
 * copy applies one batch per contact, so a failing contact is skipped while the rest go on.
 */
package com.vallevel.service.contactsimport;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.database.TQuerySelection;

import java.util.ArrayList;

/**
 * Copies the contacts of the SIM accounts into the destination account: each SIM raw contact
 * becomes a new raw contact of the destination with the same data rows.
 */
public class ContactsImportControllerSim extends BContactsImportController
{
    private static final String TAG = "ContactsImportControllerSim - ";
    /**
     * Index 0 must stay MIMETYPE and index 1 DATA1, since copy reads the name from those
     * positions; every column is copied as a string.
     */
    private static final String[] DATA_COLUMNS = { Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4,
            Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10 };

    private final ContactAccount[] simAccounts;
    private final ContactAccount destination;
    private final int pimType;
    private Cursor simContacts;

    /**
     * @param pimType 2 (contacts), the only kind a SIM holds
     */
    public ContactsImportControllerSim(Context context, IImportEventListener listener, Handler handler,
            ContactAccount[] simAccounts, ContactAccount destination, int pimType)
    {
        super(context, listener, handler);
        this.simAccounts = simAccounts;
        this.destination = destination;
        this.pimType = pimType;
    }

    @Override
    public boolean startQuery()
    {
        // Any other PIM type, or an empty account array, reports failure without running a query.
        if (pimType != 2 || simAccounts.length == 0)
        {
            return false;
        }
        TQuerySelection query = new TQuerySelection();
        // With two accounts the selection reads deleted=0 AND ((first) OR (second)), where each
        // inner part comes from that account's getQuerySelection.
        query.selection.append(RawContacts.DELETED).append("=0 AND (");
        for (int i = 0; i < simAccounts.length; i++)
        {
            query.selection.append(i == 0 ? "(" : " OR (");
            query.append(simAccounts[i].getQuerySelection());
            query.selection.append(")");
        }
        query.selection.append(")");
        // Only the id column is read here; the data rows are fetched per contact in copy, in _id
        // order.
        simContacts = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
                query.selection.toString(), query.getArgs(), RawContacts._ID);
        return simContacts != null;
    }

    @Override
    public void startImport() throws InterruptedException
    {
        long total = simContacts.getCount();
        long position = 0;
        try
        {
            notifyState(0, null, 0, total, -1);
            while (simContacts.moveToNext())
            {
                // Thread.interrupted clears the flag as it checks it; the throw skips the end
                // event, but finally still closes the cursor.
                if (Thread.interrupted())
                {
                    throw new InterruptedException();
                }
                String[] name = new String[1];
                boolean copied = copy(simContacts.getLong(0), name);
                // position counts contacts tried, imported or not: with 3 contacts the item events
                // carry 1/3, 2/3 and 3/3, then the end event carries 3.
                notifyState(1, name[0], ++position, total, copied ? -1 : -5);
            }
        }
        finally
        {
            simContacts.close();
        }
        notifyState(2, null, position, total, -1);
    }

    /**
     * Writes one SIM raw contact into the destination; its display name goes to name[0].
     */
    private boolean copy(long rawContactId, String[] name)
    {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // With destination.isEmpty() true the raw contact gets a null account name and type, which
        // the contacts provider keeps as a contact with no account.
        boolean local = destination.isEmpty();
        operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, local ? null : destination.name)
                .withValue(RawContacts.ACCOUNT_TYPE, local ? null : destination.type).build());
        Cursor data = context.getContentResolver().query(Data.CONTENT_URI, DATA_COLUMNS, Data.RAW_CONTACT_ID + "=?",
                new String[] { String.valueOf(rawContactId) }, null);
        if (data == null)
        {
            // Nothing has been written yet, since the raw contact insert is only queued in
            // operations.
            return false;
        }
        try
        {
            while (data.moveToNext())
            {
                ContentProviderOperation.Builder insert = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Data.RAW_CONTACT_ID, 0);
                for (int i = 0; i < DATA_COLUMNS.length; i++)
                {
                    insert.withValue(DATA_COLUMNS[i], data.getString(i));
                }
                operations.add(insert.build());
                if (StructuredName.CONTENT_ITEM_TYPE.equals(data.getString(0)))
                {
                    // DATA1 of a structured name row is its display name; with several such rows
                    // the last one wins, and name[0] stays null when there is none.
                    name[0] = data.getString(1);
                }
            }
            // Any exception from the batch is logged and counted as not imported (-5) rather than
            // ending the import.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            return true;
        }
        catch (Exception e)
        {
            Log.e(CoreConfig.LOG_TAG, TAG + "copy of raw contact " + rawContactId + " failed", e);
            return false;
        }
        finally
        {
            data.close();
        }
    }
}
