package com.vallevel.httpclient;

import com.vallevel.tools.IoUtils.IStreamCopyListener;

import java.io.InputStream;
import java.util.Map;

/**
 * An HTTP client of the request connectors. A method returns null when no answer came (no
 * connection).
 */
public interface IHttpClient
{
    void setCredentials(String username, String password);

    /**
     * With true, the credentials are sent as basic authentication with each request.
     */
    void setBasicAuthentication(boolean basic);

    IHttpResponse get(String url, Map<String, String> headers);

    /**
     * size is the body's size, -1 when unknown.
     */
    IHttpResponse post(String url, Map<String, String> headers, InputStream body, long size, IStreamCopyListener listener);

    IHttpResponse put(String url, Map<String, String> headers, InputStream body, long size, IStreamCopyListener listener);

    IHttpResponse delete(String url, Map<String, String> headers);

    /**
     * Ends the request under way.
     */
    void cancel();
}
