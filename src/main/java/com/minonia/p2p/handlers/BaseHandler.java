package com.minonia.p2p.handlers;

import com.minonia.p2p.handlers.server.ChunkedResponse;
import com.minonia.p2p.server.HttpStatus;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers the requests the HttpEngine reads, and counts the item files being sent.
 */
public abstract class BaseHandler {

    private static final AtomicInteger transfers = new AtomicInteger();

    /** Whether an item file is being sent to a client. */
    public static boolean isTransferInProgress() {
        return transfers.get() > 0;
    }

    /**
     * The answer to a request: header names are in lower case, the parameters are those of the
     * query and of a form body. Null when the path is unknown.
     */
    public abstract ChunkedResponse handle(String method, String path, Map<String, String> headers,
                                           Map<String, String> params) throws Exception;

    /** The answer sending an item's file; the transfer is in progress until the file is sent. */
    public static ChunkedResponse transfer(InputStream file) {
        transfers.incrementAndGet();
        return new ChunkedResponse(HttpStatus.OK, new FilterInputStream(file) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    transfers.decrementAndGet();
                }
            }
        });
    }
}
