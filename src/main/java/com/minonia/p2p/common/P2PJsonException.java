package com.minonia.p2p.common;

/**
 * JSON from the other phone that lacks what a container needs. Unchecked: Settings(JSONObject)
 * throws it and MctMessagesUtil.importSettings does not catch it.
 */
public class P2PJsonException extends RuntimeException {

    public P2PJsonException(String message) {
        super(message);
    }
}
