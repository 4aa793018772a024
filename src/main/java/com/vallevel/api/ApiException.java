package com.vallevel.api;

/**
 * A failure of the SDK's API.
 */
public class ApiException extends Exception
{
    public ApiException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
