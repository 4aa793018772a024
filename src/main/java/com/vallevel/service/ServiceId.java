package com.vallevel.service;

/**
 * Ids of the service components, as named in the service-factory XML and in the
 * "com.vallevel.service.name" extra of DeviceService commands.
 */
public class ServiceId
{
    public static final String SYNCHRO = "SyncManager";
}
