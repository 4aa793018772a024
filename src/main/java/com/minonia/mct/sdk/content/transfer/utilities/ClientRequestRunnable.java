/*
 * Background task that asks the wrapper's client for a request to the target device, using its own
 * 10000 timeout and handing the reply to ClientRequestCallback.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

class ClientRequestRunnable
implements Runnable
{
    ServiceStub owner;
    String targetDeviceId;
    String absoluteUri;

    ClientRequestRunnable( final ServiceStub owner, String targetDeviceId, String absoluteUri ) {
        this.owner = owner;
        this.targetDeviceId = targetDeviceId;
        this.absoluteUri = absoluteUri;
    }

    @Override
    public void run() {

        // The client is null unless prepareTransfer set up a p2p engine, and in that case nothing
        // is sent.
        if (owner.owner.client != null) {
            owner.owner.client.request(10000, targetDeviceId, new ClientRequestCallback(this));
        }
    }
}
