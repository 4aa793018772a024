package com.vallevel.service.userdirectory.request.connector;

/**
 * A store the batch reply of BRequestGetDataUriConnector names: its element, type, URI and etag.
 */
public class TRemoteService
{
    final BRequestGetDataUriConnector connector;
    public String storeName;
    public int storeType;
    public String etag;
    public String uri;

    public TRemoteService(BRequestGetDataUriConnector connector)
    {
        this.connector = connector;
    }
}
