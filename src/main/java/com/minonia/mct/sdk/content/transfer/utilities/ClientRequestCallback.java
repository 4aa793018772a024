/*
 * Turns the source's answer to the PIN request into a single result broadcast. A success sends
 * true, while an error or a refusal sends false, both for the same URI.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.callbacks.IMessageCallback;
import com.minonia.p2p.common.P2PException;

/**
 * Broadcasts on the caller's action whether the source took the PIN request.
 */
class ClientRequestCallback
implements IMessageCallback
{
    /**
     * This is the runnable that sent the request. Through it the callback reaches the service
     * (owner.owner) and the absoluteUri that the result is sent for.
     */
    final ClientRequestRunnable owner;

    ClientRequestCallback( final ClientRequestRunnable runnable ) { owner = runnable; }

    @Override
    public void success() {
        owner.owner.sendResultBroadcast( owner.absoluteUri, true );
    }

    @Override
    public void error( P2PException result ) {
        // Only the error case logs before it broadcasts. An unauthorized answer goes out as false
        // with no log line.
        Logging.debug( ServiceWrapper.LOGTAG, "sendRequest failed: " + result );
        owner.owner.sendResultBroadcast( owner.absoluteUri, false );
    }

    @Override
    public void unauthorized() {
        owner.owner.sendResultBroadcast( owner.absoluteUri, false );
    }
}
