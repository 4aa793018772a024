package com.vallevel.service.remoteaccess.request.connector;

/**
 * A contact-activity query: the total of its Content-Range and the latest modification date.
 */
public class TContactActivityRemoteQuery extends TRemoteQuery
{
    public int contentRange;
    public String modificationDate;
}
