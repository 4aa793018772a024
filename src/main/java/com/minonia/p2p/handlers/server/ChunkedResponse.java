/*
 * Writes one HTTP/1.1 response: the status line, the added headers, then the body as chunks, each
 * framed as its length in hexadecimal, CRLF, the bytes and CRLF, and ended by a zero-length chunk.
 * Headers must be added before send, and send closes the body even when writing fails.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An answer of the p2p server: a status, headers and a body (or none) sent with chunked
 * transfer encoding, so streams of unknown length go out as they are read.
 */
public class ChunkedResponse {

    private final HttpStatus status;
    private final InputStream body;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public ChunkedResponse(HttpStatus status, InputStream body) {
        this.status = status;
        this.body = body;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /** Writes the response and closes the body. */
    public void send(OutputStream out) throws IOException {
        try {
            StringBuilder head = new StringBuilder();
            head.append("HTTP/1.1 ").append(status.getRequestStatus()).append(' ')
                    .append(status.getDescription()).append("\r\n");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            // The empty line ends the head, and Connection: close tells the client this connection
            // carries no further request.
            head.append("Transfer-Encoding: chunked\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes("ISO-8859-1"));
            if (body != null) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                // The loop stops on a read of 0 as well as -1, because a zero-length chunk would
                // end the body early.
                while ((read = body.read(buffer)) > 0) {
                    // Example: a full 65536-byte read is framed as "10000\r\n", the bytes, then
                    // "\r\n".
                    out.write((Integer.toHexString(read) + "\r\n").getBytes("ISO-8859-1"));
                    out.write(buffer, 0, read);
                    out.write("\r\n".getBytes("ISO-8859-1"));
                }
            }
            out.write("0\r\n\r\n".getBytes("ISO-8859-1"));
            out.flush();
        } finally {
            if (body != null) {
                body.close();
            }
        }
    }
}
