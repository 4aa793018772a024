package com.vallevel.service.userdirectory;

/**
 * One of the user's services as the user information lists it.
 */
public class UserDirectoryService
{
    public String uri;
    public String dataUri;
    public String etag;
    public String serviceStatus;
    public String serviceType;
}
