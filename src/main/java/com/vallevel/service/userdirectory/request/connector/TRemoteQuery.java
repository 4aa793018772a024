package com.vallevel.service.userdirectory.request.connector;

/**
 * A query of the batch BRequestGetDataUriConnector sends: its name and the status it got.
 */
public class TRemoteQuery
{
    final BRequestGetDataUriConnector connector;
    public String name;
    public int status;

    public TRemoteQuery(BRequestGetDataUriConnector connector)
    {
        this.connector = connector;
    }
}
