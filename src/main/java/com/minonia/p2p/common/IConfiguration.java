package com.minonia.p2p.common;

import com.minonia.p2p.containers.IInstanceIdentity;

/**
 * The settings the p2p client and server run with: who this phone is, the protocol version,
 * tracing, secure mode and the encryption key agreed at pairing.
 */
public interface IConfiguration {

    IInstanceIdentity getInstanceIdentity();

    String getVersion();

    boolean isTraceEnabled();

    boolean isSecureMode();

    /** The key agreed at pairing (from the QR code or the PIN), null before pairing. */
    String getEncryptionKey();
}
