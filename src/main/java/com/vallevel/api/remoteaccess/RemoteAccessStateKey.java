package com.vallevel.api.remoteaccess;

/**
 * What a RemoteAccessState carries: ERROR_CODE (a RemoteAccessRetCode), RESPONSE_VALUE.
 */
public enum RemoteAccessStateKey
{
    ERROR_CODE, RESPONSE_VALUE
}
