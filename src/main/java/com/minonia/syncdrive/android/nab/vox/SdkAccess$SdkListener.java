package com.minonia.syncdrive.android.nab.vox;

/**
 * An operation pending on the SDK; cancelled when the SDK service stops.
 */
public interface SdkAccess$SdkListener {

    void cancel();
}
