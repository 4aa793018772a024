package com.vallevel.service;

import android.os.Binder;

/**
 * The control interface of DeviceService, returned when binding with the name "root".
 */
public interface IDeviceService
{
    IServiceSync getSyncService();

    /**
     * The binder side of the interface (local binding only).
     */
    abstract class Stub extends Binder implements IDeviceService
    {
    }
}
