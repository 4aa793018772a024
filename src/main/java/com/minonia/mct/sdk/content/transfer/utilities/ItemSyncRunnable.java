package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.containers.Status;

/**
 * The client has fetched its first item: the source goes on as "started".
 */
class ItemSyncRunnable
implements Runnable
{
    final ServiceWrapper owner;

    ItemSyncRunnable( final ServiceWrapper wrapper ) { owner = wrapper; }

    @Override
    public void run() {
        owner.onStatusChanged( new Status( Status.Statuses.started ) );
    }
}
