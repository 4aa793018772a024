/*
 * Saves the peer's data collection into the wrapper, where ServiceStub.getDataCollection reads it
 * right after the request returns. On error or unauthorized the field stays null, because that
 * method cleared it beforehand.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.callbacks.IGetDataCollectorCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.datacollector.DataCollection;

class DataCollectorCallback
implements IGetDataCollectorCallback
{
    ServiceStub owner;


    DataCollectorCallback( final ServiceStub client ) { owner = client; }

    @Override
    public void success( DataCollection dataCollection ) {

        owner.owner.dataCollection = dataCollection;
    }

    @Override
    public void error( P2PException result ) { }

    @Override
    public void unauthorized() { }
}
