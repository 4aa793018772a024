package com.minonia.p2p.callbacks;

/**
 * What the p2p server reports to its IServerStatusCallback.
 */
public enum ServerStatus {
    started, clientDone, clientRemoved, stopped
}
