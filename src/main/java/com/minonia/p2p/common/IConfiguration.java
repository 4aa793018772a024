package com.minonia.p2p.common;

import com.minonia.p2p.containers.IInstanceIdentity;

/**
 * The settings the p2p client and server run with: who this phone is, the protocol version,
 * tracing and secure (encrypted) mode.
 */
public interface IConfiguration {

    IInstanceIdentity getInstanceIdentity();

    String getVersion();

    boolean isTraceEnabled();

    boolean isSecureMode();
}
