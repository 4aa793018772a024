/*
 * Handles the source's answer to the client's "done" message. Only a success sets the service's
 * clientSideDone flag. An error or a refusal is just logged and leaves the flag as it was.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.callbacks.IMessageCallback;
import com.minonia.p2p.common.P2PException;

/**
 * Marks the client's side done once the source has taken the "done" message.
 */
class ClientStopCallback
implements IMessageCallback
{
    final ServiceStub owner;

    ClientStopCallback( final ServiceStub client ) { owner = client; }

    @Override
    public void success() {
        // The flag is reached through the stub's owner. This class only sets it and never clears
        // it.
        owner.owner.clientSideDone = true;
    }

    @Override
    public void error( P2PException result ) {
        Logging.debug( ServiceWrapper.LOGTAG, "sendClientSideDone failed: " + result );
    }

    @Override
    public void unauthorized() {
        Logging.debug( ServiceWrapper.LOGTAG, "sendClientSideDone unauthorized" );
    }
}
