/*
 * Turns each UDP discovery hit into a broadcast that carries the found Identity under the "result"
 * extra.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import android.content.Intent;

import com.minonia.p2p.discovery.Identity;
import com.minonia.p2p.discovery.UDPPairing;

class DiscoveryCallback
implements UDPPairing.DiscoveryCallback {
    ServiceStub owner;
    String action;

    DiscoveryCallback(final ServiceStub client, final String action ) {
        owner = client;
        this.action = action;
    }

    @Override
    public void discovered(Identity identity) {

        // The action is startDiscovery's callbackAction, so the caller's receiver can filter for
        // it.
        Intent intent = new Intent(action);
        intent.putExtra("result", identity);
        owner.owner.context.sendBroadcast(intent);
    }
}
