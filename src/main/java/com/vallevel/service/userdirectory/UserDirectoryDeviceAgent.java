package com.vallevel.service.userdirectory;

/**
 * A device agent: a device of the user as the server knows it, with its push token and msisdn.
 */
public class UserDirectoryDeviceAgent
{
    public String deviceId;
    public String appId;
    public String addressToken;
    public String deviceType;
    public String addressMsisdn;
    public String physicalDeviceUri;
    public String label;
    public String addressTokenStatus;
    public String addressMsisdnStatus;
    public String addressPreference;
    public String etag;
}
