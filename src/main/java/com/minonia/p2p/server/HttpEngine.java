/*
 * Serves HTTP on a socket. start opens the server socket, and a daemon thread accepts connections,
 * giving each its own thread that runs serve. serve reads the request line and headers, splits
 * query parameters off the path, reads a Content-Length body and adds form fields to the same
 * parameters. It then hands everything to the handler, sends its ChunkedResponse and closes the
 * connection. start must come before stop and getPort, which use the socket it stores.
 */
package com.minonia.p2p.server;

import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.handlers.BaseHandler;
import com.minonia.p2p.handlers.server.ChunkedResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The embedded HTTP server of the source phone: it accepts connections on a port, reads one
 * request per connection (request line, headers, query and form parameters) and sends back what
 * its handler answers.
 */
public class HttpEngine {

    /** A temporary file of a received request body. The engine reads bodies into memory and keeps none. */
    public static class DefaultTempFile {
    }

    private final BaseHandler handler;
    private final ILogging log;
    /**
     * Set by start and read by stop and getPort, which may run on other threads, so it is
     * volatile.
     */
    private volatile ServerSocket serverSocket;

    public HttpEngine(BaseHandler handler, ILogging log) {
        this.handler = handler;
        this.log = log;
    }

    /** Listens on the port (0 for any free one) and serves on threads of its own. */
    public void start(int port) throws IOException {
        final ServerSocket socket = new ServerSocket(port);
        serverSocket = socket;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                // Once stop closes the socket, accept throws; the catch swallows that, and this
                // check ends the loop.
                while (!socket.isClosed()) {
                    try {
                        final Socket connection = socket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(connection);
                            }
                        }).start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "HttpEngine:" + socket.getLocalPort());
        // A daemon thread does not keep the JVM alive, and threads it creates inherit the daemon
        // flag, so the connection threads are daemons too.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            log.infoWithException("HttpEngine: closing the server socket", e);
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    final void serve(Socket connection) {
        try {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
                int colon = line.indexOf(':');
                // Names are lower-cased for lookups such as HeaderParser's, and a repeated header
                // keeps its last value.
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
            // Example: "GET /items?id=3&x=a%20b HTTP/1.1" gives method GET, path /items, and
            // params id=3 and x="a b".
            String path = requestLine[1];
            Map<String, String> params = new HashMap<String, String>();
            int query = path.indexOf('?');
            if (query >= 0) {
                // Query parameters go in first, so a form field of the same name in the body
                // replaces them.
                readForm(path.substring(query + 1), params);
                path = path.substring(0, query);
            }
            String length = headers.get("content-length");
            if (length != null) {
                byte[] body = new byte[Integer.parseInt(length)];
                // InputStream.read may return fewer bytes than asked for, so this loops until the
                // whole Content-Length is read or the stream ends.
                for (int done = 0, read; done < body.length; done += read) {
                    read = in.read(body, done, body.length - done);
                    if (read < 0) {
                        throw new IOException("request body ends early");
                    }
                }
                String type = headers.get("content-type");
                // startsWith also accepts a charset suffix. Any other body type is read and then
                // dropped, so the handler never sees it.
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    readForm(new String(body, "UTF-8"), params);
                }
            }
            ChunkedResponse response;
            try {
                response = handler.handle(requestLine[0], path, headers, params);
                // A null answer means an unknown path and is sent as an empty 404.
                if (response == null) {
                    response = new ChunkedResponse(HttpStatus.NOT_FOUND, null);
                }
            } catch (Exception e) {
                log.infoWithException("HttpEngine: " + requestLine[0] + " " + path + " failed", e);
                response = new ChunkedResponse(HttpStatus.INTERNAL_ERROR, null);
            }
            response.send(connection.getOutputStream());
        } catch (IOException e) {
            log.infoWithException("HttpEngine: connection failed", e);
        } finally {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads bytes up to the newline, dropping each carriage return, so both CRLF and a bare LF
        // end a line. ISO-8859-1 maps each byte to one char.
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed in the request head");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }

    private static void readForm(String form, Map<String, String> params) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.length() > 0) {
                // A pair without '=' gets an empty value, and empty pairs are skipped: "a=1&&b"
                // gives a=1 and b="".
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
    }
}
