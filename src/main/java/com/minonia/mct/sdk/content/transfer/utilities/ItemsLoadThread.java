package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.containers.Status;

/**
 * The client has asked for the full inventory: the source goes on as "requesting".
 */
class ItemsLoadThread
implements Runnable
{
    final ItemCollectionResult owner;

    ItemsLoadThread( final ItemCollectionResult result ) { owner = result; }

    @Override
    public void run() {
        owner.owner.owner.onStatusChanged( new Status( Status.Statuses.requesting ) );
    }
}
