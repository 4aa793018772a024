package com.minonia.p2p.common;

/**
 * A p2p request the other phone answered with an HTTP error status.
 */
public class P2PHttpException extends P2PException {

    private final int responseCode;

    public P2PHttpException(int responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
