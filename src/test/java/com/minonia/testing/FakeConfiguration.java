package com.minonia.testing;

import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.IInstanceIdentity;
import com.minonia.p2p.containers.InstanceIdentity;
import com.minonia.p2p.containers.Os;

/**
 * The configuration of a p2p Server or Client in tests, as the transfer service's
 * ConfigurationImpl gives it (version "1.0", secure mode, the paired key), and a logger that
 * writes nothing.
 */
public class FakeConfiguration implements IConfiguration, ILogging {

    private final boolean secureMode;
    private final String key;

    public FakeConfiguration(boolean secureMode, String key) {
        this.secureMode = secureMode;
        this.key = key;
    }

    @Override
    public IInstanceIdentity getInstanceIdentity() {
        return new InstanceIdentity(Os.android, "P2PAndroid", "test");
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public boolean isTraceEnabled() {
        return false;
    }

    @Override
    public boolean isSecureMode() {
        return secureMode;
    }

    @Override
    public String getEncryptionKey() {
        return key;
    }

    @Override
    public void info(String message) {
    }

    @Override
    public void debug(String message) {
    }

    @Override
    public void error(String message) {
    }

    @Override
    public void infoWithException(String message, Exception ex) {
    }

    @Override
    public void debugWithException(Exception ex) {
    }
}
