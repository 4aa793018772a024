package com.bridato.syncdrive.android.model.configuration;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app as an HTTP client: the user agent its connections send.
 */
@Singleton
public class Client {

    @Inject
    public Client() {
    }

    /** HttpURLConnection sends the "http.agent" property as the User-Agent header. */
    public void setUserAgent(String userAgent) {
        System.setProperty("http.agent", userAgent);
    }
}
