/*
 * Keeps the sync component's state between the calls DeviceService makes through the
 * ServiceFactory. onCreate stores the host and the XML parameters, onStart merges the start bundle
 * into them and builds the sync parameters, and onCommand handles commands. onCreate must come
 * first, since the other two use what it stored.
 */
package com.vallevel.service;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;

import com.vallevel.service.sync.TSyncServiceParam;
import com.vallevel.sync.client.engine.engineclient.BMapping;
import com.vallevel.tools.SharedPreferencesManager;

/**
 * The sync service component (ServiceId.SYNCHRO): loads the sync parameters when started, and
 * drops the contacts' sync mappings when the sync adapter account is gone.
 */
public class ServiceComponentSync extends Binder implements IServiceComponent, IServiceSync
{
    static final String COMMAND_ACCOUNT_UPDATED = "service.sync.SyncManager.accountupdated";

    /**
     * The PIM type of contacts in BMapping.
     */
    private static final int PIM_TYPE_CONTACTS = 1;

    private IServiceManager serviceManager;
    private ServiceParserConfig$TServiceParameters parameters;

    TSyncServiceParam syncParam;

    @Override
    public void onCreate(IServiceManager serviceManager, ServiceParserConfig$TServiceParameters parameters)
    {
        this.serviceManager = serviceManager;
        this.parameters = parameters;
    }

    @Override
    public void onStart(Bundle serviceParam)
    {
        if (serviceParam != null)
        {
            // Bundle values overwrite XML values of the same key as strings, so an Integer 30
            // becomes "30" and a null value becomes "null". The map is the one the factory read,
            // so the change stays for later starts.
            for (String key : serviceParam.keySet())
                parameters.put(key, String.valueOf(serviceParam.get(key)));
        }
        Context context = serviceManager.getContext();
        syncParam = new TSyncServiceParam(context, new SharedPreferencesManager(context, "syncmanagerprefsfile"));
        syncParam.loadParameters(parameters);
    }

    @Override
    public void onCommand(Intent intent)
    {
        if (COMMAND_ACCOUNT_UPDATED.equals(intent.getStringExtra("com.vallevel.service.command")))
        {
            BMapping.clearMappings(serviceManager.getContext(), PIM_TYPE_CONTACTS);
        }
        // Reached for every command, known or not, so the host always hears that the action ended.
        serviceManager.onEndActionComponent(this);
    }
}
