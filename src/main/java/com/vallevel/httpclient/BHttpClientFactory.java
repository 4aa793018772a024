package com.vallevel.httpclient;

/**
 * Makes the SDK's HTTP clients, over HttpURLConnection.
 */
public class BHttpClientFactory
{
    /**
     * HttpURLConnection keeps its own pool of connections, so poolSize is not used.
     */
    public static IHttpClient createHttpClient(int poolSize, int timeoutMs)
    {
        return new BHttpClient(timeoutMs);
    }
}
