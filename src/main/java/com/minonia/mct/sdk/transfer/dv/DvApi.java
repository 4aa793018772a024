package com.minonia.mct.sdk.transfer.dv;

import com.minonia.mct.sdk.transfer.dv.operations.AuthenticationException;
import com.minonia.mct.sdk.transfer.dv.operations.CloudFile;
import com.minonia.util.Log;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * The cloud storage's requests: sign-in (POST /login), the user's repository (POST and DELETE
 * /repository), and its files by path (HEAD for the size, PUT to store). A 401 or 403 throws
 * AuthenticationException.
 */
public class DvApi {

    private static final String TAG = "DvApi";

    private final DvConfiguration configuration;
    private final Log log;
    private final OkHttpClient client = new OkHttpClient();

    public DvApi(DvConfiguration configuration, Log log) {
        this.configuration = configuration;
        this.log = log;
    }

    /** Signs in with the user's credentials; returns the token the storage issued. */
    public String signIn(String username, String password) throws IOException, AuthenticationException {
        RequestBody form = new FormEncodingBuilder()
                .add("username", username == null ? "" : username)
                .add("password", password == null ? "" : password).build();
        Response response = execute(request("/login", null).post(form));
        return response.body().string().trim();
    }

    /** The file at the path, or null when the repository has none. */
    public CloudFile getFile(String token, String path) throws IOException, AuthenticationException {
        Response response = execute(request(path, token).head());
        response.body().close();
        if (response.code() == 404) {
            return null;
        }
        return new CloudFile(path, url(path), Long.parseLong(response.header("Content-Length", "0")));
    }

    /** Stores the local file at the path. */
    public void putFile(String token, String path, File file) throws IOException, AuthenticationException {
        execute(request(path, token).put(RequestBody.create(MediaType.parse("application/octet-stream"), file))).body().close();
    }

    /** Opens the user's repository, creating it when missing. */
    public void createRepository(String token) throws IOException, AuthenticationException {
        execute(request("/repository", token).post(RequestBody.create(null, new byte[0]))).body().close();
    }

    /** Removes the user's repository with all its files. */
    public void deleteRepository(String token) throws IOException, AuthenticationException {
        execute(request("/repository", token).delete()).body().close();
    }

    public String url(String path) {
        return configuration.getServerUrl() + path;
    }

    private Request.Builder request(String path, String token) {
        Request.Builder builder = new Request.Builder().url(url(path));
        for (Map.Entry<String, String> header : configuration.getRequestHeaders().entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        if (token != null) {
            builder.addHeader("Authorization", configuration.getAuthorizationHeader(token));
        }
        return builder;
    }

    /** Runs the request; anything but 2xx or 404 is an error. */
    private Response execute(Request.Builder builder) throws IOException, AuthenticationException {
        Request request = builder.build();
        Response response = client.newCall(request).execute();
        log.debug(TAG, "%s %s: %d", request.method(), request.urlString(), response.code());
        if (response.code() == 401 || response.code() == 403) {
            response.body().close();
            throw new AuthenticationException("The cloud storage refused " + request.method() + " " + request.urlString());
        }
        if (!response.isSuccessful() && response.code() != 404) {
            response.body().close();
            throw new IOException("The cloud storage answered " + response.code() + " to " + request.method() + " " + request.urlString());
        }
        return response;
    }
}
