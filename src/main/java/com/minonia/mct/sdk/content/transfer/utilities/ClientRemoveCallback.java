/*
 * Takes the source's answer to the request to remove this client. Each of the three
 * IMessageCallback outcomes only writes one debug line under the service's log tag, so no service
 * state changes, whatever the source answers.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.callbacks.IMessageCallback;
import com.minonia.p2p.common.P2PException;

/**
 * Logs how the request to remove this client from the source went.
 */
class ClientRemoveCallback
implements IMessageCallback
{
    final ServiceStub owner;

    ClientRemoveCallback( final ServiceStub client ) { owner = client; }

    @Override
    public void success() {
        Logging.debug( ServiceWrapper.LOGTAG, "removeItem: removed from the source" );
    }

    @Override
    public void error( P2PException result ) {
        // The exception's string form goes into the message, so its detail shows up only once
        // Logging has a log set.
        Logging.debug( ServiceWrapper.LOGTAG, "removeItem failed: " + result );
    }

    @Override
    public void unauthorized() {
        Logging.debug( ServiceWrapper.LOGTAG, "removeItem unauthorized" );
    }
}
