package com.minonia.p2p.helpers;

import java.util.Locale;
import java.util.Map;

/**
 * Reads the headers of a p2p request, as the server passes them (names in lower case).
 */
public class HeaderParser {

    private final Map<String, String> headers;

    public HeaderParser(Map<String, String> headers) {
        this.headers = headers;
    }

    /** The header's value, or null; the name in any case. */
    public String getHeader(String name) {
        return headers.get(name.toLowerCase(Locale.US));
    }
}
