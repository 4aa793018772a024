package com.minonia.auth;

import android.text.TextUtils;

import com.minonia.storage.preferences.PreferencesEndPoint;

/**
 * Where the user's sign-in is kept: the user is logged in while an auth token is stored.
 */
public class AuthenticationStorage {

    static final String AUTH_TOKEN = "auth_token";

    private final PreferencesEndPoint preferences;

    public AuthenticationStorage(PreferencesEndPoint preferences) {
        this.preferences = preferences;
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(preferences.getString(AUTH_TOKEN));
    }
}
