/*
 * Reply handler for status messages sent to the peer. Whether the reply is success, error or
 * unauthorized, it stops any transfer handler and broadcasts the transfer-cancelled action, so the
 * UI reacts the same way to every outcome.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import android.content.Intent;

import com.minonia.p2p.callbacks.IMessageCallback;
import com.minonia.p2p.common.P2PException;

class MessageCallback
implements IMessageCallback
{
    final ServiceWrapper owner;

    MessageCallback( final ServiceWrapper wrapper) { owner = wrapper; }

    @Override
    public void success() {
        notifyCancelled();
    }

    @Override
    public void error(P2PException result) {
        notifyCancelled();
    }

    @Override
    public void unauthorized() {
        notifyCancelled();
    }

    private void notifyCancelled() {

        if ( owner.transferHandler != null)
            { owner.transferHandler.stop(); }

        Intent intent = new Intent("com.minonia.mct.android.ui.transfer_cancelled");
        owner.context.sendBroadcast(intent);
    }
}
