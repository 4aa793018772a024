package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.callbacks.IServerStatusCallback;
import com.minonia.p2p.callbacks.ServerStatus;

/**
 * Told of the source's server status: once it listens, its port goes into this phone's
 * SourceInfo.
 */
class ServerStatusCallback
implements IServerStatusCallback
{
    final ServiceWrapper owner;

    ServerStatusCallback( final ServiceWrapper wrapper ) { owner = wrapper; }

    @Override
    public void statusChanged( ServerStatus status, int port, String ipAddress, long lastCallTime ) {

        Logging.info( ServiceWrapper.LOGTAG, "server " + status + " on " + ipAddress + ":" + port + ", last call " + lastCallTime );

        if ( status == ServerStatus.started ) {
            owner.localPort = String.valueOf( port );
        }
    }
}
