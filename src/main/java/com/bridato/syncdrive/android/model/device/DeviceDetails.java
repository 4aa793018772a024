package com.bridato.syncdrive.android.model.device;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Details of this phone. Only injected (into the application); nothing calls it.
 */
@Singleton
public class DeviceDetails {

    @Inject
    public DeviceDetails() {
    }
}
