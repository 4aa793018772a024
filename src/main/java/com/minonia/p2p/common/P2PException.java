package com.minonia.p2p.common;

/**
 * A failure of a p2p request or of the data it carried.
 */
public class P2PException extends Exception {

    public P2PException(String message) {
        super(message);
    }
}
