package com.vallevel.service.remoteaccess.request.connector;

/**
 * A contact of the icon query: its icon's URI and etag, and its modification date.
 */
public class TContactResponse
{
    public String directUri;
    public String etag;
    public String modificationDate;
}
