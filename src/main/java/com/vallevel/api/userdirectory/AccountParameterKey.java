package com.vallevel.api.userdirectory;

/**
 * The login parameters: auth token, server URL, push token, extra HTTP headers (a Map).
 */
public enum AccountParameterKey
{
    AUTH_TOKEN, URL, PUSH_TOKEN, HTTP_HEADERS
}
