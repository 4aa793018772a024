package com.vallevel.service.remoteaccess.request.connector;

/**
 * A query of a batch: its name and the status it got.
 */
public class TRemoteQuery
{
    public String name;
    public int status;

    public void setName(String name)
    {
        this.name = name;
    }
}
