package com.minonia.p2p.callbacks;

/**
 * Told of the server's status, with its port, address and the time of the last client call (ms,
 * 0 before any).
 */
public interface IServerStatusCallback {

    void statusChanged(ServerStatus status, int port, String ipAddress, long lastCallTime);
}
