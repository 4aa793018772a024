/*
 * Runs one HTTP request per call on the calling thread and returns its status, case-insensitive
 * headers and a fully buffered body, or null on any IOException. get, post, put and delete all go
 * through execute. It opens an HttpURLConnection, applies timeouts, headers and optional Basic
 * credentials, uploads any body through copy, then reads the whole response into memory. The last
 * opened connection is kept so cancel can disconnect it from another thread; callers call release
 * on a response to disconnect it.
 */
package com.vallevel.httpclient;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.Base64;
import com.vallevel.tools.IoUtils;
import com.vallevel.tools.IoUtils.IStreamCopyListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * IHttpClient over HttpURLConnection. Redirects are not followed: the connectors handle them.
 */
public class BHttpClient implements IHttpClient
{
    /**
     * Used for both the connect and the read timeout, in milliseconds; under HttpURLConnection
     * rules 0 means no timeout.
     */
    private final int timeoutMs;
    private String username;
    private String password;
    private boolean basic;
    /**
     * Volatile so a cancel on another thread sees the connection that execute assigned. Only the
     * latest is kept, so with several requests running on one client, cancel reaches just the last
     * one opened.
     */
    private volatile HttpURLConnection connection;

    public BHttpClient(int timeoutMs)
    {
        this.timeoutMs = timeoutMs;
    }

    @Override
    public void setCredentials(String username, String password)
    {
        this.username = username;
        this.password = password;
    }

    @Override
    public void setBasicAuthentication(boolean basic)
    {
        this.basic = basic;
    }

    @Override
    public IHttpResponse get(String url, Map<String, String> headers)
    {
        return execute("GET", url, headers, null, -1, null);
    }

    @Override
    public IHttpResponse post(String url, Map<String, String> headers, InputStream body, long size, IStreamCopyListener listener)
    {
        return execute("POST", url, headers, body, size, listener);
    }

    @Override
    public IHttpResponse put(String url, Map<String, String> headers, InputStream body, long size, IStreamCopyListener listener)
    {
        return execute("PUT", url, headers, body, size, listener);
    }

    @Override
    public IHttpResponse delete(String url, Map<String, String> headers)
    {
        return execute("DELETE", url, headers, null, -1, null);
    }

    @Override
    public void cancel()
    {
        // Read once into a local, so the null check and the disconnect use the same connection.
        HttpURLConnection current = connection;
        if (current != null)
            current.disconnect();
    }

    private IHttpResponse execute(String method, String url, Map<String, String> headers, InputStream body, long size, IStreamCopyListener listener)
    {
        try
        {
            final HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            connection = http;
            http.setRequestMethod(method);
            // With redirects off, a 3xx status comes back as the response itself, Location header
            // included.
            http.setInstanceFollowRedirects(false);
            http.setConnectTimeout(timeoutMs);
            http.setReadTimeout(timeoutMs);
            // A null headers map throws NullPointerException, which the IOException catch does not
            // handle.
            for (Map.Entry<String, String> header : headers.entrySet())
            {
                http.setRequestProperty(header.getKey(), header.getValue());
            }
            // Sent only when setBasicAuthentication(true) was called and a username is set; a null
            // password becomes empty, so user "u" with no password encodes "u:". It is set after
            // the caller's headers, so it replaces any Authorization header they held.
            if (basic && username != null)
            {
                String credentials = username + ":" + (password == null ? "" : password);
                http.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(credentials.getBytes("UTF-8")), "US-ASCII"));
            }
            if (body != null)
            {
                // Not streamed: a streamed request can't give its 401 back to the connector.
                http.setDoOutput(true);
                copy(body, http.getOutputStream(), url, listener);
            }
            // For 4xx and 5xx HttpURLConnection returns the status instead of throwing; status 400
            // and above reads the error stream.
            final int status = http.getResponseCode();
            // Case-insensitive keys let get("content-type") find "Content-Type". The null key
            // holding the status line is skipped, and only the first value of a repeated header is
            // kept.
            final Map<String, String> responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : http.getHeaderFields().entrySet())
            {
                if (header.getKey() != null && !header.getValue().isEmpty())
                    responseHeaders.put(header.getKey(), header.getValue().get(0));
            }
            // The body is read at once, so available() tells its size.
            InputStream stream = status >= 400 ? http.getErrorStream() : http.getInputStream();
            // getErrorStream can return null when there is no body; that becomes an empty body.
            final InputStream responseBody = new ByteArrayInputStream(stream != null ? IoUtils.readBytes(stream) : new byte[0]);
            return new IHttpResponse()
            {
                @Override
                public int getStatusCode()
                {
                    return status;
                }

                @Override
                public InputStream getBody()
                {
                    return responseBody;
                }

                @Override
                public void release()
                {
                    // Only disconnects; the body is already in memory, so it stays readable after
                    // release.
                    http.disconnect();
                }

                @Override
                public Map<String, String> getHeaders()
                {
                    return responseHeaders;
                }
            };
        }
        catch (IOException e)
        {
            // Any IOException from connecting, timing out, uploading or reading is logged with the
            // full URL and turned into null, so callers must check for null.
            Log.e(CoreConfig.LOG_TAG, "BHttpClient - " + method + " " + url + " failed: " + e);
            return null;
        }
    }

    /**
     * Listener events come in order: start, progress after each chunk with the running byte total,
     * then end. On an IOException, error is sent instead of end and the exception is rethrown. A
     * 20000-byte body read in full buffers reports 8192, 16384, then 20000.
     */
    private static void copy(InputStream in, OutputStream out, String url, IStreamCopyListener listener) throws IOException
    {
        if (listener != null)
            listener.onStreamCopyStart(url);
        try
        {
            byte[] buffer = new byte[8192];
            long copied = 0;
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
                copied += n;
                if (listener != null)
                    listener.onStreamCopyProgress(copied, url);
            }
            // Closing the output finishes the request body before getResponseCode reads the reply;
            // the input stream is left open for the caller.
            out.close();
        }
        catch (IOException e)
        {
            if (listener != null)
                listener.onStreamCopyError(url);
            throw e;
        }
        if (listener != null)
            listener.onStreamCopyEnd(url);
    }
}
