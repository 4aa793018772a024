package com.minonia.mct.sdk.content.transfer.utilities;

/**
 * Logs a client's ping off the server's request thread (the server notes the time of each call).
 */
class PingThread
implements Runnable
{
    final ServerCallbacks owner;

    PingThread( final ServerCallbacks jsEngine ) { owner = jsEngine; }

    @Override
    public void run() {
        Logging.debug( ServiceWrapper.LOGTAG, "ping from the client" );
    }
}
