package com.minonia.mct.android.ui.launcher;

import com.minonia.mct.sdk.transfer.dv.DvApi;
import com.minonia.mct.sdk.transfer.dv.operations.CloudAuthHelper;
import com.minonia.util.Log;

/**
 * The user's cloud credentials as the launching app gave them (its access token and LCID), and
 * the sign-in to the cloud storage made with them.
 */
public class TMOAuthenticator {

    private final Log log;
    private String username;
    private String password;

    public TMOAuthenticator(Log log) {
        this.log = log;
    }

    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /** The sign-in to the storage behind dvApi with these credentials. */
    public CloudAuthHelper getAuthHelper(DvApi dvApi) {
        log.debug("TMOAuthenticator", "cloud sign-in for %s", username);
        return new CloudAuthHelper(dvApi, username, password);
    }
}
