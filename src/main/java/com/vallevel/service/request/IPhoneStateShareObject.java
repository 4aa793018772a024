package com.vallevel.service.request;

/**
 * The phone's connectivity as a RequestManager sees it.
 */
public interface IPhoneStateShareObject
{
    boolean isConnected();

    String getNetWorkType();
}
