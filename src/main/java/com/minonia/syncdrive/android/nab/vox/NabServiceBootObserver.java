package com.minonia.syncdrive.android.nab.vox;

import android.content.Context;
import android.content.Intent;

import com.vallevel.service.impl.BAbstractServiceBootObserver;

/**
 * Boot receiver that sets the service factory and account configuration
 * resources before handing the boot event to the base observer.
 */

public class NabServiceBootObserver extends BAbstractServiceBootObserver
{

    @Override
    public void onReceive( Context context, Intent intent )
    {
        // Both resource ids are set before delegating, so the base observer handles the boot event
        // with these resources.
        _iresServicefactory = R$xml.serviceFactoryXml;
        _iresAccount = R$xml.apiConfigXml;
        super.onReceive( context, intent );
    }

}
