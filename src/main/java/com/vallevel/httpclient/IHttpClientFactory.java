package com.vallevel.httpclient;

/**
 * Makes the HTTP clients of a request manager in place of BHttpClientFactory.
 */
public interface IHttpClientFactory
{
    IHttpClient createHttpClient();
}
