/*
 * Drives the retry loop of ServiceStub.getItemsFromUserInventory through a shared flag array.
 * Success, error and unauthorized replies set the flag, which ends the loop. Not-ready replies
 * leave it false and pause for the wrapper's retry delay before the next attempt.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.callbacks.IItemCollectionCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Progress;

class InventoryCallback
implements IItemCollectionCallback
{
    ServiceStub owner;
    boolean[] outFinishedFetching;


    InventoryCallback( final ServiceStub client, boolean[] finishedFetching ) {
        owner = client;
        outFinishedFetching = finishedFetching;
    }

    @Override
    public void success( ItemCollection items ) {

        Logging.debug( "getItemsFromUserInventory", "Got full inventory" );
        outFinishedFetching[0] = true;
    }

    @Override
    public void notReady( int percentage, final Progress progress ) {
        String partialId = null;

        Logging.debug( "getItemsFromUserInventory", "Got retrieval progress of " + partialId );

        try {
            // inventoryRetryDelay is in seconds, so the default 5 blocks for 5000 ms. An interrupt
            // only ends the pause early.
            Thread.sleep( owner.owner.inventoryRetryDelay * 1000);
        } catch (InterruptedException ignored) {}
    }

    @Override
    public void notReadyPartial( int percentage, final String partialId ) {

        Logging.debug( "getItemsFromUserInventory", "Got retrieval progress of " + partialId );

        try {
            Thread.sleep( owner.owner.inventoryRetryDelay * 1000);
        } catch (InterruptedException ignore) { }
    }

    @Override
    public void unauthorized() {

        // Counts as finished, so the caller's loop stops instead of sending another request.
        outFinishedFetching[0] = true;
    }

    @Override
    public void error( P2PException result ) {
        outFinishedFetching[0] = true;
    }
}
