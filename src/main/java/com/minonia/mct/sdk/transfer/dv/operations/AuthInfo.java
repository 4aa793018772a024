package com.minonia.mct.sdk.transfer.dv.operations;

/**
 * What a sign-in to the cloud storage gave: the token its requests carry.
 */
public class AuthInfo {

    private final String token;

    public AuthInfo(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
