package com.vallevel.api;

/**
 * A failure of the SDK's API.
 */
public class ApiException extends Exception
{
}
