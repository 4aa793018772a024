/*
 * Handles replies to ServiceStub.getInventory's polling loop. A success replaces the local DB
 * contents with the received items, first renaming and splitting categories when the remote
 * version is newer. It then marks the fetch finished and the wrapper's inventory complete.
 * Not-ready replies broadcast a progress percentage and sleep retryDelay seconds before the loop's
 * next attempt. Errors and unauthorized replies only log and stop the loop.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import android.content.Intent;
import android.os.Bundle;

import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.p2p.callbacks.IItemCollectionCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Progress;

import java.util.HashMap;

class ItemCollectionCallback
implements IItemCollectionCallback
{
    ServiceStub owner;
    /**
     * Seconds to pause after a not-ready reply; ServiceStub passes in the wrapper's
     * inventoryRetryDelay.
     */
    int retryDelay;
    boolean[] outFinishedFetching;

    ItemCollectionCallback( final ServiceStub client, boolean[] finishedFetching, int sleepTime ) {
        owner = client;
        outFinishedFetching = finishedFetching;
        retryDelay = sleepTime;
    }

    @Override
    public void success( ItemCollection items )
    {

        Logging.debug( "getInventoryLoop", "http request for getItems : SUCCESS" );

        DB db = new DB(owner.owner.context);

        // The DB is wiped before the version check, so items from an earlier inventory never mix
        // with the new collection.
        db.clear();

        ServiceWrapper   wrapper = owner.owner;

        // a newer remote peer: adapt its categories to the local layout
        if (wrapper.client.getRemoteVersion().compareTo(wrapper.client.getLocalVersion()) == 1 && items != null) {

            Item it;

            it = items.getItem("contacts.sync");
            if (it != null) {
                // The count of the contacts item is reused as the target OS code. startTransfer
                // later turns compatibility mode on when that code is above 0.
                wrapper.targetOsCode = it.getCount();
            }

            it = items.getItem("calllogs.sync");
            if (it != null) {
                // Call logs keep their name but are given the local call-log type.
                it.setType(RemoteStorageManager.TYPE_CALL_LOGS);
            }

            it = items.getItem("messages.sync");
            if (it != null) {
                HashMap<String, Item> m = items.getItems();

                // The messages item is replaced by sms.sync with the same count, so 120 messages
                // gives sms.sync with count 120. Two entries with count 0 are added alongside it:
                // mms.sync and mms.sync.attachments.
                Item msgs = new Item("sms.sync", "", "pending", 0L, it.getCount());
                msgs.setType(RemoteStorageManager.TYPE_SMS);
                m.remove("messages.sync");
                m.put("sms.sync", msgs);

                msgs = new Item("mms.sync", "", "pending", 0L, 0);
                msgs.setType(RemoteStorageManager.TYPE_MMS);
                m.put("mms.sync", msgs);

                msgs = new Item("mms.sync.attachments", "", "pending", 0L, 0);
                msgs.setType(RemoteStorageManager.TYPE_MMS_ATTACHMENTS);
                m.put("mms.sync.attachments", msgs);
            }
        }
        db.saveItems( items );
        db.close();
        // Both flags are set only after the DB is closed, so a caller polling isInventoryComplete
        // finds the saved data.
        outFinishedFetching[0] = true;
        owner.owner.inventoryComplete = true;
    }

    @Override
    public void    notReady( int percentage
                                ,
                                final Progress progress )
    {
        String partialId = null;

        Logging.debug( "getInventoryLoop", "http request for getItems : NOTREADY" );
        Logging.debug( "getInventoryLoop", "Got retrieval progress of " + partialId );

        // The percentage lets the UI show how far the remote inventory is, for example 40 for 40
        // percent. The fetch flag stays false, so the loop tries again.
        Bundle bundle = new Bundle();
        bundle.putInt( "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA", percentage );
        Intent intent = new Intent( "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS" );
        intent.putExtras( bundle );
        owner.owner.context.sendBroadcast(intent);

        try
                { Thread.sleep( retryDelay * 1000); }
        catch (InterruptedException ignored) {}
    }

    @Override
    public void notReadyPartial( int percentage, final String partialId )
    {
        Logging.debug( "getInventoryLoop", "http request for getItems : NOTREADY2" );
        Logging.debug( "getInventoryLoop", "Got retrieval progress of " + partialId );

        Bundle bundle = new Bundle();
        // The serializable extra is added only for a non-null id, whereas partial-inventory is
        // always put, possibly as null.
        if ( partialId != null) {
            bundle.putSerializable( "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS.EXTRA", partialId );
        }
        bundle.putInt( "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA", percentage );
        bundle.putString( "partial-inventory", partialId );
        Intent intent = new Intent( "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS" );
        intent.putExtras( bundle );
        owner.owner.context.sendBroadcast(intent);

        try
                { Thread.sleep( retryDelay * 1000); }
        catch (InterruptedException ignored) {}
    }

    @Override
    public void error( P2PException result )
    {
            Logging.debug( "getInventoryLoop", "http request for getItems : P2PException " + result.toString() );
            // Ends the loop without storing anything and without setting inventoryComplete.
            outFinishedFetching[0] = true;
    }

    @Override
    public void unauthorized()
    {
            Logging.debug( "getInventoryLoop", "http request for getItems : unAuthorized" );
            outFinishedFetching[0] = true;
    }
}
