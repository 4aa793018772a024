package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.containers.Status;

/**
 * Hands a status the client sent to the service, off the server's request thread.
 */
class StatusBroadcastThread
implements Runnable
{
    final ServerCallbacks owner;
    final Status status;

    StatusBroadcastThread( final ServerCallbacks jsEngine, final Status status ) {
        owner = jsEngine;
        this.status = status;
    }

    @Override
    public void run() {
        owner.owner.onStatusChanged( status );
    }
}
