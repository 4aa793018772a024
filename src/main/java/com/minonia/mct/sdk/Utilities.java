package com.minonia.mct.sdk;

import com.minonia.p2p.helpers.HeaderParser;

/**
 * Helpers for the SDK's server side.
 */
public class Utilities {

    /** Whether an inventory request asks for the sync categories only (header "sync: true"). */
    public static boolean isSyncRequested(HeaderParser headers) {
        return "true".equalsIgnoreCase(headers.getHeader("sync"));
    }
}
