package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.containers.Status;

/**
 * The client has asked for the inventory while the scan still runs: the source goes on as
 * "requesting" (which tells the screens the scan is still under way).
 */
class ItemsBroadcastThread
implements Runnable
{
    final ItemCollectionResult owner;

    ItemsBroadcastThread( final ItemCollectionResult result ) { owner = result; }

    @Override
    public void run() {
        owner.owner.owner.onStatusChanged( new Status( Status.Statuses.requesting ) );
    }
}
