package com.vallevel.api.userdirectory;

/**
 * The result of a user-directory call: done, refused credentials (401, 403), too many devices
 * for the account (412 on the device agent), no connection to the server, server error (5xx),
 * any other failure of the request.
 */
public enum UserDirectoryRetCode
{
    NO_ERROR, ERROR_AUTHENTICATION, ERROR_TOO_MANY_DEVICES, ERROR_NETWORK, ERROR_SERVER, ERROR_REQUEST
}
