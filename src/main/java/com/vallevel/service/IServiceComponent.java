package com.vallevel.service;

import android.content.Intent;
import android.os.Bundle;

/**
 * A service component hosted by DeviceService, created by the ServiceFactory from the
 * service-factory XML.
 */
public interface IServiceComponent
{
    /**
     * Called once after creation, with the host and the component's parameters from the XML.
     */
    void onCreate(IServiceManager serviceManager, ServiceParserConfig$TServiceParameters parameters);

    /**
     * Starts the component; serviceParam (may be null) adds to the XML parameters.
     */
    void onStart(Bundle serviceParam);

    /**
     * A command sent to this component's id (extra "com.vallevel.service.command").
     */
    void onCommand(Intent intent);
}
