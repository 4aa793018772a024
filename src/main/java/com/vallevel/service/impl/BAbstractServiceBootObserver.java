package com.vallevel.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vallevel.service.DeviceService;

/**
 * Boot receiver base: starts DeviceService with the service-factory and account config resources
 * the subclass sets, asking it to stop again unless a component needs to run in background.
 */
public abstract class BAbstractServiceBootObserver extends BroadcastReceiver
{
    protected int _iresServicefactory;
    protected int _iresAccount;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent service = new Intent(context, DeviceService.class);
        service.putExtra("service.factory.id", _iresServicefactory);
        service.putExtra("account.id", _iresAccount);
        service.putExtra("checkbackgroundrequired", true);
        context.startService(service);
    }
}
