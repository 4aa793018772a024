package com.minonia.mct.sdk.transfer.dv.operations;

import com.minonia.mct.sdk.transfer.dv.DvApi;

import java.io.IOException;

/**
 * The sign-in to the cloud storage: signs in with the user's credentials on first use and keeps
 * the token the storage issued.
 */
public class CloudAuthHelper {

    private final DvApi dvApi;
    private final String username;
    private final String password;
    private AuthInfo authInfo;

    public CloudAuthHelper(DvApi dvApi, String username, String password) {
        this.dvApi = dvApi;
        this.username = username;
        this.password = password;
    }

    public synchronized AuthInfo getAuthInfo() throws IOException, AuthenticationException {
        if (authInfo == null) {
            authInfo = new AuthInfo(dvApi.signIn(username, password));
        }
        return authInfo;
    }
}
