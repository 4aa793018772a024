package com.vallevel.service;

import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * The host of the service components (DeviceService), as the ServiceFactory and the components
 * see it.
 */
public interface IServiceManager
{
    Context getContext();

    /**
     * Reads the service components listed in the service-factory XML resource.
     */
    List<ServiceParserConfig.TServiceComponentClass> loadConfig(int serviceFactoryResId);

    /**
     * Starts a component with the "serviceParam" bundle of the intent (the intent may be null).
     */
    void startComponent(Intent intent, IServiceComponent component);

    void onStartComponent(Intent intent, IServiceComponent component);

    /**
     * A component has ended an action; the host may stop once it is idle.
     */
    void onEndActionComponent(IServiceComponent component);
}
