package com.minonia.p2p.callbacks;

/**
 * Names the server a Client is prepared for, and is told whether it answered.
 */
public interface IPrepareCallback extends IMessageCallback {

    String getIpAddress();

    int getPort();
}
