package com.minonia.p2p.callbacks;

/**
 * Told how a message to the server went (a status, a PIN request, done, remove).
 */
public interface IMessageCallback extends ICallback {

    void success();
}
