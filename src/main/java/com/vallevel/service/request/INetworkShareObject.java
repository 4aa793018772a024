package com.vallevel.service.request;

/**
 * Told when a request found no network, to check again whether the server can be reached.
 */
public interface INetworkShareObject
{
    void checkReachability();
}
