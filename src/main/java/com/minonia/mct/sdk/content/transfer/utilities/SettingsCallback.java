/*
 * Stores settings received from the peer in the local DB and flags success for
 * ServiceStub.fetchSettings, which reads the flag once the request returns. Error and unauthorized
 * replies save nothing and leave the flag false.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.p2p.callbacks.IGetSettingsCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.settings.Settings;

class SettingsCallback
implements IGetSettingsCallback
{
    ServiceStub owner;
    boolean[] outFinishedFetching;


    SettingsCallback( final ServiceStub client, boolean[] finishedFetching ) {
        owner = client;
        outFinishedFetching = finishedFetching;
    }

    @Override
    public void success( final Settings settings ) {

        DB db = new DB( owner.owner.context );

        db.saveSettings( settings );
        db.close();
        outFinishedFetching[0] = true;
    }

    @Override
    public void error( P2PException result ) { }

    @Override
    public void unauthorized() { }
}
