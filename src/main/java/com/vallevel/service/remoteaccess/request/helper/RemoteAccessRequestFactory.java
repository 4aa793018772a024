package com.vallevel.service.remoteaccess.request.helper;

import android.content.Context;

import com.vallevel.service.remoteaccess.request.connector.BRequestRefreshContactActivityConnector;
import com.vallevel.service.request.BAbstractRequestConnector;
import com.vallevel.service.request.IRequestFactory;

/**
 * The connectors of the remote-access request types.
 */
public class RemoteAccessRequestFactory implements IRequestFactory
{
    @Override
    public BAbstractRequestConnector newRequest(Context context, int requestType)
    {
        if (requestType != RemoteAccessRequestHelper.REFRESH_CONTACT_ACTIVITY)
            return null;
        // The connector reads its preferences in initialize(), before the manager sets its context.
        BAbstractRequestConnector connector = new BRequestRefreshContactActivityConnector();
        connector.setContext(context);
        return connector;
    }
}
