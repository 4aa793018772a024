/*
 * Sends an appExit status to the peer on a background thread through the wrapper's client, and
 * MessageCallback handles every kind of reply.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.containers.Status;

class AppExitRunnable
implements Runnable
{
    ServiceStub owner;

    AppExitRunnable(final ServiceStub client ) { owner = client; }

    @Override
    public void run() {
        owner.owner.client.sendStatus( new Status(Status.Statuses.appExit), 10000, new MessageCallback( owner.owner ) );
    }
}
