/*
 * Follows a single contacts import. The constructor registers it with the contacts import API.
 * START_IMPORT stores the total item count, and each SENDING_ITEMS state is passed to the progress
 * listener together with that total. END_IMPORT unregisters the listener and turns the final state
 * map into an OperationResult for the owner's pending observer. The listener shares the owner's
 * log, sdkAccess and observer fields and clears the observer after reporting, so the same observer
 * is not told twice.
 */
package com.minonia.syncdrive.android.nab.vox;

import com.vallevel.api.contactsimport.ContactsImportException;
import com.vallevel.api.contactsimport.ContactsImportObserver;
import com.vallevel.api.contactsimport.ContactsImportRetCode;
import com.vallevel.api.contactsimport.ContactsImportState;
import com.vallevel.api.contactsimport.ContactsImportStateKey;
import com.minonia.syncdrive.android.nab.api.IContactsImportProgressListener;
import com.minonia.syncdrive.android.nab.api.OperationResult;

import java.util.HashMap;
import java.util.Map;

class NabServiceImpl$ContactImportListener
        implements ContactsImportObserver
{
    final NabServiceImpl owner;
    /**
     * Stays zero until START_IMPORT supplies ITEMS_COUNT, so any progress reported before that
     * uses a total of 0.
     */
    long totalItems = 0;
    IContactsImportProgressListener progressListener;

    public NabServiceImpl$ContactImportListener(NabServiceImpl nabservice, IContactsImportProgressListener progressListener)
    {
        this.owner = nabservice;
        this.progressListener = progressListener;
        // A registration failure is only logged; the listener then gets no import states and never
        // ends the owner's observer.
        try
        {
            owner.log.debug( owner.TAG, "register ContactImportListener: " + this );
            owner.sdkAccess.getContactsImport().registerObserver( this );
        }
        catch( ContactsImportException e )
        {
            owner.log.debug( owner.TAG, "ContactImportListener", e );
        }
    }

    @Override
    public void onImportState( ContactsImportState state, Map<ContactsImportStateKey, Object> stateInformations )
    {
        owner.log.debug( owner.TAG, "onImportState, state = " + state );
        switch( state )
        {
        case START_IMPORT:
            if( stateInformations != null )
            {
                // ITEMS_COUNT must be present as a Long; a missing entry makes the unboxing throw
                // NullPointerException.
                totalItems = (Long) stateInformations
                        .get( ContactsImportStateKey.ITEMS_COUNT );
            }
            break;
        case SENDING_ITEMS:
            if( stateInformations != null )
            {
                // The stored total is passed with each position, e.g. a total of 120 and position
                // 5 become onProgress(120, 5, name).
                progressListener.onProgress( totalItems,
                        (Long) stateInformations.get( ContactsImportStateKey.ITEM_POSITION ),
                        (String) stateInformations.get( ContactsImportStateKey.ITEM_DISPLAY_NAME ) );
                owner.log.debug( owner.TAG,
                        "onImportState SENDING_ITEMS : Total: "
                                + totalItems
                                + " position: "
                                + (Long) stateInformations
                                        .get( ContactsImportStateKey.ITEM_POSITION )
                                + " display name: "
                                + (String) stateInformations
                                        .get( ContactsImportStateKey.ITEM_DISPLAY_NAME ) );
            }
            break;
        case END_IMPORT:
            try
            {
                // Unregistering comes before the result is built, so the listener stops receiving
                // states even when stateInformations is null and no result is sent.
                owner.sdkAccess.getContactsImport().unregisterObserver( this );
            }
            catch( ContactsImportException e )
            {
                owner.log.debug( owner.TAG, "onImportState END_IMPORT: ", e );
            }

            if( stateInformations != null )
            {
                OperationResult result = new OperationResult();
                // Only ContactsImportRetCode.OK gives result code 0; any other code, or a missing
                // one, gives 3.
                if( (ContactsImportRetCode) stateInformations
                        .get( ContactsImportStateKey.ERROR_CODE ) == ContactsImportRetCode.OK )
                {
                    result.setResultCode( 0 );
                }
                else
                {
                    result.setResultCode( 3 );
                }
                // The four counts are copied unchanged under nab_ keys, so a key absent from the
                // state map is stored with a null value.
                HashMap<String, Object> metadata = new HashMap<String, Object>();
                metadata.put( "nab_contacts_to_import",
                        stateInformations.get( ContactsImportStateKey.ITEMS_COUNT ) );
                metadata.put( "nab_contacts_imported",
                        stateInformations.get( ContactsImportStateKey.ITEMS_IMPORTED ) );
                metadata.put( "nab_contacts_partially_imported", stateInformations
                        .get( ContactsImportStateKey.ITEMS_PARTIALLY_IMPORTED ) );
                metadata.put( "nab_contacts_not_imported",
                        stateInformations.get( ContactsImportStateKey.ITEMS_NOT_IMPORTED ) );
                result.setDetails( metadata );
                // With no pending observer the result is built and then dropped.
                if( owner.observer != null )
                {
                    owner.observer.onEnd( result );
                    owner.observer = null;
                }

            }
            break;
        default:
            break;
        }
    }

}
