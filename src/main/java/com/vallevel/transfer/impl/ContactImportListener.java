/*
 * Turns import controller state events into IContactImportListener calls and tallies the per-item
 * results. State 0 stores the total, state 1 forwards progress and counts the item by its result
 * code, and state 2 with result -1 reports completion; other states are ignored. The counters are
 * set only in the constructor, so each import run needs its own instance, as
 * ContactVcardImpl.importContacts creates.
 */
package com.vallevel.transfer.impl;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.contactsimport.BContactsImportController;
import com.vallevel.transfer.IContactImportListener;

import java.util.HashMap;
import java.util.Map;

class ContactImportListener
    implements BContactsImportController.IImportEventListener
{

    final ContactVcardImpl contactVcard;
    long totalContacts;
    long transferredContacts;
    long partiallyTransferredContacts;
    long notTransferredContacts;
    IContactImportListener mContactsImportListener;

    /**
     * A null contactsImportListener is accepted; each event then only logs an error and tallies
     * nothing.
     */
    public ContactImportListener(ContactVcardImpl contactImpl, IContactImportListener contactsImportListener)
    {
        contactVcard = contactImpl;
        totalContacts = 0L;
        transferredContacts = 0L;
        partiallyTransferredContacts = 0L;
        notTransferredContacts = 0L;
        mContactsImportListener = contactsImportListener;
    }

    @Override
    public boolean onImportState(int state, String itemDescription, long itemSynced, long totalToSync, int importResult)
    {
        Log.d(ContactVcardImpl.TAG, "onImportState, state = " + state);
        if(mContactsImportListener != null)
        {
            switch(state)
            {
            case 0:
                totalContacts = totalToSync;
                break;

            case 1:
                // The long positions are narrowed to int, so values beyond Integer.MAX_VALUE would
                // wrap.
                mContactsImportListener.onImportProgress((int)itemSynced, (int)totalToSync);
                if(CoreConfig.DEBUG)
                    Log.d(ContactVcardImpl.TAG, "onImportState SENDING_ITEMS : Total: " + totalToSync + " position: " + itemSynced + " display name: " + itemDescription);
                // Result -1 counts as transferred, -4 as partially transferred and -5 as not
                // transferred; any other code is counted nowhere.
                switch(importResult)
                {
                default:
                    break;
                case -1:
                    transferredContacts++;
                    break;
                case -4:
                    partiallyTransferredContacts++;
                    break;
                case -5:
                    notTransferredContacts++;
                    break;
                }
                break;
            case 2:
                // A state 2 event with any other result sends no completion, so the caller is not
                // told the import ended.
                if(importResult == -1)
                {
                    Map<String, Long> states = new HashMap<String, Long>();
                    states.put("contacts_total_to_transfer", totalContacts);
                    states.put("contacts_transferred", transferredContacts);
                    states.put("contacts_partially_transferred", partiallyTransferredContacts);
                    states.put("contacts_not_transferred", notTransferredContacts);
                    if(CoreConfig.DEBUG)
                        Log.d(ContactVcardImpl.TAG, "onImportState SENDING_ITEMS : CONTACTS_TOTAL_TO_TRANSFER: " + totalContacts + " CONTACTS_TRANSFERRED: " + transferredContacts + " CONTACTS_PARTIALLY_TRANSFERRED " + partiallyTransferredContacts + " CONTACTS_NOT_TRANSFERRED: " + notTransferredContacts);
                     mContactsImportListener.onImportComplete();
                }
                break;

            default:
                break;
            }
        } else
        {
            Log.e(ContactVcardImpl.TAG, "onImportState invalid mContactsImportListener");
        }
        // Returns true for every event, whether or not a listener is set.
        return true;
    }
}
