/*
 * Callback for Client.getSourceInfo, used by ServiceStub.getSourceInfoJSONString. It supplies this
 * device's freshly built source info and format "1" to the exchange. On success it stores a
 * SourceInfo built from the peer's info in remoteSourceInfo, which isTransferReady and the JSON
 * conversion then read. Error and unauthorized replies only log, leaving remoteSourceInfo null as
 * the caller cleared it.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.callbacks.IGetSourceInfoCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.events.SourceInfo;

class SourceInfoCallback
implements IGetSourceInfoCallback
{
    ServiceStub owner;

    SourceInfoCallback(final ServiceStub client ) { owner = client; }

    @Override
    public void success( SourceInfo sourceInfo ) {

        Logging.debug( "mobileContentTransfer_Service","getSourceInfoJSONString : success()" );
        // A null reply is ignored and remoteSourceInfo stays null.
        if ( sourceInfo != null ) {
            owner.owner.remoteSourceInfo = new SourceInfo( sourceInfo );

            Logging.debug( "mobileContentTransfer_Service","getSourceInfoJSONString : assigned" );
        }
    }

    @Override
    public SourceInfo getTargetSourceInfo()
    {
        Logging.debug( "mobileContentTransfer_Service","getSourceInfoJSONString : getTargetSourceInfo()" );

        SourceInfo sourceInfo = owner.owner.buildSourceInfo();

        Logging.debug( "mobileContentTransfer_Service","getSourceInfoJSONString : getTargetSourceInfo() returning" );

        return sourceInfo;
    }

    @Override
    public String getSourceInfoFormat()
    {
        return "1";
    }

    @Override
    public void error( P2PException result ) {

        Logging.debug( "mobileContentTransfer_Service","getSourceInfoJSONString : error() : " + result.toString() );
    }

    @Override
    public void unauthorized() {

        Logging.debug( "mobileContentTransfer_Service","getSourceInfoJSONString : unauthorized()" );
    }
}
