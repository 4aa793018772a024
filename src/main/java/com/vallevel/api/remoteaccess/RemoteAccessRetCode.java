package com.vallevel.api.remoteaccess;

/**
 * The result of a remote-access call: done, refused credentials, no connection to the server,
 * server error, any other failure of the request.
 */
public enum RemoteAccessRetCode
{
    NO_ERROR, ERROR_AUTHENTICATION, ERROR_NETWORK, ERROR_SERVER, ERROR_REQUEST
}
