package com.minonia.dv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.vallevel.tools.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the cloud storage ("DV") and its sign-in, on 127.0.0.1: POST /login with a
 * username and password issues a token; every other request must carry it as "Bearer" token.
 * Each user has a repository (a folder): POST /repository creates it, DELETE /repository removes
 * it; PUT stores the body at the path, GET and HEAD serve what was stored there (/inventory.txt,
 * /settings.txt, /dc.txt and the item files), 404 when nothing was.
 */
public class DvCloudServer implements HttpHandler {

    private final File root;
    private final HttpServer server;
    /** The user each issued token belongs to. */
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    /** Serves the repositories kept under root on 127.0.0.1:port. */
    public DvCloudServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/login") && method.equals("POST")) {
                signIn(exchange);
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String user = authorization != null && authorization.startsWith("Bearer ")
                    ? tokens.get(authorization.substring("Bearer ".length())) : null;
            if (user == null) {
                reply(exchange, 401, null);
                return;
            }
            File repository = new File(root, user);
            if (path.equals("/repository")) {
                if (method.equals("DELETE")) {
                    delete(repository);
                } else {
                    repository.mkdirs();
                }
                reply(exchange, 200, null);
                return;
            }
            File file = new File(repository, path);
            if (!file.getCanonicalPath().startsWith(repository.getCanonicalPath() + File.separator)) {
                reply(exchange, 403, null);
            } else if (method.equals("PUT")) {
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    copy(exchange.getRequestBody(), out);
                } finally {
                    out.close();
                }
                reply(exchange, 201, null);
            } else if (!file.isFile()) {
                reply(exchange, 404, null);
            } else if (method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
                exchange.sendResponseHeaders(200, -1);
            } else {
                reply(exchange, 200, file);
            }
        } finally {
            exchange.close();
        }
    }

    /** Issues a token to a user with a name and a password. */
    private void signIn(HttpExchange exchange) throws IOException {
        String username = null;
        String password = null;
        for (String field : new String(IoUtils.readBytes(exchange.getRequestBody()), "UTF-8").split("&")) {
            String[] pair = field.split("=", 2);
            String value = pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "";
            if (pair[0].equals("username")) {
                username = value;
            } else if (pair[0].equals("password")) {
                password = value;
            }
        }
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            reply(exchange, 401, null);
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, username.replaceAll("[^A-Za-z0-9._-]", "_"));
        byte[] body = token.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static void reply(HttpExchange exchange, int status, File file) throws IOException {
        if (file == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, file.length());
        InputStream in = new FileInputStream(file);
        try {
            copy(in, exchange.getResponseBody());
        } finally {
            in.close();
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
    }
}
