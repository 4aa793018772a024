/*
 * Supplies DvApi's settings. The server URL is read from a string resource on each call. Downloads
 * go under the external storage root, in the folder named by R.string.g. Requests carry an Accept
 * header for raw bytes, and the Authorization value is the token in bearer form.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.Context;
import android.os.Environment;

import com.bridato.syncdrive.android.launcher.R;
import com.minonia.mct.sdk.transfer.dv.DvConfiguration;

import java.io.File;
import java.util.Collections;
import java.util.Map;

/**
 * The launcher's cloud storage: its address (a setting), bearer tokens, and downloads into the
 * app's repository folder on the external storage.
 */
public class TMODvConfiguration implements DvConfiguration {

    private final Context context;

    public TMODvConfiguration(Context context) {
        this.context = context;
    }

    @Override
    public String getServerUrl() {
        return context.getString(R.string.dv_server_url);
    }

    @Override
    public File getDownloadDirectory() {
        // A new File is built on each call, and the folder is not created here.
        return new File(Environment.getExternalStorageDirectory(), context.getString(R.string.g));
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        // The map is immutable, so callers cannot add headers to it.
        return Collections.singletonMap("Accept", "application/octet-stream");
    }

    @Override
    public String getAuthorizationHeader(String token) {
        // For example, token abc gives "Bearer abc".
        return "Bearer " + token;
    }
}
