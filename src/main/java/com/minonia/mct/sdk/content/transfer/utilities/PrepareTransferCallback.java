/*
 * Carries the address of the source that the client is prepared for. The interface's getIpAddress
 * and getPort return it. Each outcome (success, error or unauthorized) then writes one debug line
 * naming that same address as ip:port.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.callbacks.IPrepareCallback;
import com.minonia.p2p.common.P2PException;

/**
 * Names the source the client is prepared for, and logs whether it answered.
 */
class PrepareTransferCallback
implements IPrepareCallback
{
    final ServiceStub owner;
    /**
     * These values are fixed at construction. The getters and all three log messages read them, so
     * the log names the same address that the getters return.
     */
    final String targetIp;
    final int targetPort;

    PrepareTransferCallback( final ServiceStub client, String targetIp, int targetPort ) {
        owner = client;
        this.targetIp = targetIp;
        this.targetPort = targetPort;
    }

    @Override
    public String getIpAddress() { return targetIp; }

    @Override
    public int getPort() { return targetPort; }

    @Override
    public void success() {
        Logging.debug( ServiceWrapper.LOGTAG, "prepareTransfer: source " + targetIp + ":" + targetPort + " answered" );
    }

    @Override
    public void error( P2PException result ) {
        // The exception's string form is added after the address, so a failed prepare shows both
        // which source it was and why it failed.
        Logging.debug( ServiceWrapper.LOGTAG, "prepareTransfer: source " + targetIp + ":" + targetPort + " failed: " + result );
    }

    @Override
    public void unauthorized() {
        Logging.debug( ServiceWrapper.LOGTAG, "prepareTransfer: source " + targetIp + ":" + targetPort + " refused" );
    }
}
