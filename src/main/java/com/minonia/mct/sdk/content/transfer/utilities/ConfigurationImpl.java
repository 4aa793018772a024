/*
 * Adapts ServiceWrapper state to the p2p library's configuration interface. Instance identity,
 * secure mode and encryption key are read from the wrapper on each call, so changes made later
 * through the ServiceStub setters are visible here. The trace flag, by contrast, is fixed when the
 * object is created.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.containers.IInstanceIdentity;

class ConfigurationImpl
implements IConfiguration
{
    final ServiceWrapper outer;
    final boolean traceEnabled;

    ConfigurationImpl( final ServiceWrapper outer
                        ,
                        boolean traceEnabled
                    )
    {
        this.outer = outer;
        this.traceEnabled = traceEnabled;
    }

    @Override
    public IInstanceIdentity getInstanceIdentity() {
        return outer.instanceIdentity;
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public boolean isTraceEnabled() {
        return traceEnabled;
    }

    @Override
    public boolean isSecureMode() {
        return outer.secureMode;
    }

    @Override
    public String getEncryptionKey() {
        return outer.encryptionKey;
    }
}
