package com.vallevel.service.request;

import android.content.Context;

/**
 * Makes the connector of a request type. Named by class in the request, so it needs a public
 * no-argument constructor.
 */
public interface IRequestFactory
{
    BAbstractRequestConnector newRequest(Context context, int requestType);
}
