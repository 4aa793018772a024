package com.minonia.mct.sdk.transfer.dv;

import java.io.File;
import java.util.Map;

/**
 * Where the cloud storage ("DV") is and how it is asked: its address, the headers of every
 * request, the form of the Authorization header, and the folder downloads go to.
 */
public interface DvConfiguration {

    /** The storage's address, for example "http://127.0.0.1:8380", without a trailing slash. */
    String getServerUrl();

    File getDownloadDirectory();

    Map<String, String> getRequestHeaders();

    String getAuthorizationHeader(String token);
}
