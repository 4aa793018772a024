package com.vallevel.httpclient;

import java.io.InputStream;
import java.util.Map;

/**
 * The answer to a request of an IHttpClient.
 */
public interface IHttpResponse
{
    int getStatusCode();

    /**
     * The body (empty when the answer has none).
     */
    InputStream getBody();

    /**
     * Frees the connection.
     */
    void release();

    /**
     * The headers, one value each, names matched without case.
     */
    Map<String, String> getHeaders();
}
