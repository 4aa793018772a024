/*
 * Pairs each status with its numeric code and reason phrase, which ChunkedResponse writes into the
 * status line; NOT_FOUND, for example, gives "404 Not Found".
 */
package com.minonia.p2p.server;

/**
 * The HTTP statuses the p2p server answers with.
 */
public enum HttpStatus {
    OK(200, "OK"),
    UNAUTHORIZED(401, "Unauthorized"),
    NOT_FOUND(404, "Not Found"),
    GONE(410, "Gone"),
    INTERNAL_ERROR(500, "Internal Server Error");

    private final int requestStatus;
    private final String description;

    HttpStatus(int requestStatus, String description) {
        this.requestStatus = requestStatus;
        this.description = description;
    }

    /** The numeric status code. */
    public int getRequestStatus() {
        return requestStatus;
    }

    /**
     * The reason phrase written after the code in the status line.
     */
    public String getDescription() {
        return description;
    }
}
