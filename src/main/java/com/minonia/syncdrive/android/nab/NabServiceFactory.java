package com.minonia.syncdrive.android.nab;

import com.minonia.syncdrive.android.nab.api.NabServiceApi;
import com.minonia.syncdrive.android.nab.vox.NabServiceImpl;

/**
 * Creates the NAB service each proxy wraps: the one over the SDK.
 */
public class NabServiceFactory {

    public NabServiceApi createService() {
        return new NabServiceImpl();
    }
}
