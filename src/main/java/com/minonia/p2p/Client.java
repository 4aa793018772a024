/*
 * Calls the source phone's Server over plain HTTP, at the host and port that prepare() takes from
 * its callback. Each answer becomes a callback: success with the parsed value or stream,
 * unauthorized() on 401, or error on any other code, an I/O failure or an unreadable body. Every
 * request goes through call(), which builds the query or form body, adds the local version and,
 * when a key is configured, the HMAC proof from proof(); json() and close() then release the
 * connection. prepare() has to run first, since call() uses whatever host and port it last set.
 * Server uses the same proof() to check each request.
 */
package com.minonia.p2p;

import com.minonia.p2p.callbacks.ICallback;
import com.minonia.p2p.callbacks.IGetContactsCardsCallback;
import com.minonia.p2p.callbacks.IGetDataCollectorCallback;
import com.minonia.p2p.callbacks.IGetFeedbackScoreCallback;
import com.minonia.p2p.callbacks.IGetItemCallback;
import com.minonia.p2p.callbacks.IGetSettingsCallback;
import com.minonia.p2p.callbacks.IGetSourceInfoCallback;
import com.minonia.p2p.callbacks.IItemCollectionCallback;
import com.minonia.p2p.callbacks.IMessageCallback;
import com.minonia.p2p.callbacks.IPrepareCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Progress;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.helpers.JSONHelper;
import com.minonia.p2p.utilities.Version;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The target phone's p2p client: calls the source's Server prepared with prepare(). Each call
 * blocks until the answer, which it hands to its callback on the caller's thread; a refusal for
 * a missing or wrong key goes to unauthorized(). The address arguments some calls take name the
 * prepared server; they are not used to route.
 */
public class Client {

    /** The role a target reports in its SourceInfo. */
    public static final int ROLE = 2;

    /**
     * Connect and read timeout, in ms, for the ping that prepare() sends.
     */
    private static final int PREPARE_TIMEOUT = 10000;

    private final IConfiguration configuration;
    private final ILogging log;
    /**
     * These fields are volatile because prepare() writes and reads some of them on its own thread
     * while callers use them on theirs.
     */
    private volatile String host;
    private volatile int port;
    /**
     * Set by call(): true once any HTTP status came back, false after an I/O failure.
     */
    private volatile boolean connected;
    /**
     * Sent in the "version" header of every call; it starts from the configuration's version
     * string.
     */
    private volatile Version localVersion;
    private volatile Version remoteVersion;
    private volatile String remoteOs;
    /**
     * When set, it is sent as the "folder" parameter of /items; when null, the server falls back
     * to its own folder.
     */
    private volatile String folder;

    public Client(IConfiguration configuration, ILogging log) {
        this.configuration = configuration;
        this.log = log;
        this.localVersion = new Version(configuration.getVersion());
    }

    /** Takes the server's address from the callback and pings it on a thread of its own. */
    public void prepare(final IPrepareCallback callback) {
        // Both are set before the thread starts, so the ping is sure to see them.
        host = callback.getIpAddress();
        port = callback.getPort();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // close() is true only for a 200 answer, so success() comes only then; call() has
                // already reported any failure. Unlike the other calls, this callback runs on the
                // new thread.
                if (close(call("GET", "/ping", null, null, PREPARE_TIMEOUT, PREPARE_TIMEOUT, callback))) {
                    callback.success();
                }
            }
        }).start();
    }

    /** Whether the last call reached the server. */
    public boolean isConnected() {
        return connected;
    }

    public void setLocalVersion(Version localVersion) {
        this.localVersion = localVersion;
    }

    public Version getLocalVersion() {
        return localVersion;
    }

    public void setRemoteVersion(Version remoteVersion) {
        this.remoteVersion = remoteVersion;
    }

    public void setRemoteVersionAndOs(Version remoteVersion, String os) {
        this.remoteVersion = remoteVersion;
        this.remoteOs = os;
    }

    /** The server's version as set, the local one before that. */
    public Version getRemoteVersion() {
        // For example, before any setRemoteVersion call this returns localVersion.
        return remoteVersion != null ? remoteVersion : localVersion;
    }

    /** The inventory folder asked for. */
    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void getItems(int timeout, String uri, int port, boolean encryption, IItemCollectionCallback callback) {
        // Sends no category, so the server is asked for the plain inventory rather than the user's
        // choice.
        items(timeout, null, callback);
    }

    /** The inventory, after the source has finished its scan for the user's choice. */
    public void getUserInventoryItems(String category, int timeout, String ip, int port, boolean encryption,
                                      IItemCollectionCallback callback) {
        items(timeout, category, callback);
    }

    private void items(int timeout, String category, IItemCollectionCallback callback) {
        // The folder goes in as a parameter and so is covered by the signed proof; the category
        // travels in the "user-inventory" header, which the proof does not cover.
        Map<String, String> params = new HashMap<String, String>();
        if (folder != null) {
            params.put("folder", folder);
        }
        Map<String, String> headers = new HashMap<String, String>();
        if (category != null) {
            headers.put("user-inventory", category);
        }
        // A null here means json() or call() has already told the callback what went wrong.
        JSONObject answer = json(call("GET", "/items", params, headers, timeout, timeout, callback), callback);
        if (answer == null) {
            return;
        }
        ItemCollection items;
        try {
            // Only status "ready" yields a collection; any other status, such as the server's
            // "notReady", falls through to the not-ready branches. A missing "status" or "items"
            // key throws and is reported as a bad inventory.
            if ("ready".equals(answer.getString("status"))) {
                items = JSONHelper.parseItemCollection(answer.getJSONObject("items"));
            } else {
                items = null;
            }
        } catch (Exception e) {
            callback.error(new P2PException("bad inventory: " + e));
            return;
        }
        if (items != null) {
            callback.success(items);
        } else if (answer.has("partial")) {
            // A not-ready answer with a partial inventory passes on its progress and the raw
            // partial JSON; without one, the callback gets the progress and an empty Progress.
            // optInt gives 0 when "progress" is absent.
            callback.notReadyPartial(answer.optInt("progress"), answer.optJSONObject("partial").toString());
        } else {
            callback.notReady(answer.optInt("progress"), new Progress());
        }
    }

    /** The file of the inventory item with the id. */
    public void getItem(int timeout, String id, IGetItemCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        // The id goes in the query and is signed; for example, id "a b" is sent as "?id=a+b".
        params.put("id", id);
        HttpURLConnection connection = call("GET", "/item", params, null, timeout, timeout, callback);
        if (connection != null) {
            try {
                // The stream is closed in the finally block as soon as success() returns, so the
                // callback has to read it inside success().
                callback.success(connection.getInputStream());
            } catch (IOException e) {
                callback.error(new P2PException(e.toString()));
            } finally {
                close(connection);
            }
        }
    }

    public void getSettings(int timeout, IGetSettingsCallback callback) {
        JSONObject answer = json(call("GET", "/settings", null, null, timeout, timeout, callback), callback);
        if (answer != null) {
            Settings settings;
            try {
                // If the JSON cannot be turned into Settings, this is reported as bad settings and
                // success() is not called.
                settings = new Settings(answer);
            } catch (Exception e) {
                callback.error(new P2PException("bad settings: " + e));
                return;
            }
            callback.success(settings);
        }
    }

    /** Sends the target's SourceInfo and gets the source's. */
    public void getSourceInfo(int timeout, IGetSourceInfoCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            // The target's SourceInfo goes as a JSON string in the "get-source-info" form field of
            // a POST, with the wanted format in "source-info-format".
            params.put("get-source-info", callback.getTargetSourceInfo().asJson().toString());
        } catch (Exception e) {
            callback.error(new P2PException("bad source info: " + e));
            return;
        }
        params.put("source-info-format", callback.getSourceInfoFormat());
        JSONObject answer = json(call("POST", "/sourceinfo", params, null, timeout, timeout, callback), callback);
        if (answer != null) {
            callback.success(new SourceInfo(answer));
        }
    }

    public void getDataCollection(int timeout, IGetDataCollectorCallback callback) {
        JSONObject answer = json(call("GET", "/datacollection", null, null, timeout, timeout, callback), callback);
        if (answer != null) {
            DataCollection dataCollection;
            try {
                // As with settings, a body that cannot be parsed into the container becomes an
                // error instead of a success.
                dataCollection = new DataCollection(answer);
            } catch (Exception e) {
                callback.error(new P2PException("bad data collection: " + e));
                return;
            }
            callback.success(dataCollection);
        }
    }

    public void getFeedbackScore(int timeout, IGetFeedbackScoreCallback callback) {
        JSONObject answer = json(call("GET", "/feedbackscore", null, null, timeout, timeout, callback), callback);
        if (answer != null) {
            FeedbackScore score;
            try {
                score = new FeedbackScore(answer);
            } catch (Exception e) {
                callback.error(new P2PException("bad feedback score: " + e));
                return;
            }
            callback.success(score);
        }
    }

    /** The number of the source's contacts and their vCards. */
    public void getContactsCards(int timeout, IGetContactsCardsCallback callback) {
        HttpURLConnection connection = call("GET", "/contacts", null, null, timeout, timeout, callback);
        if (connection != null) {
            try {
                // A missing or non-numeric "contacts-count" header makes parseInt throw; that is
                // reported as an error and no success is given. Like getItem's stream, the vCards
                // stream is closed once success() returns.
                int count = Integer.parseInt(connection.getHeaderField("contacts-count"));
                callback.success(count, connection.getInputStream());
            } catch (Exception e) {
                callback.error(new P2PException(e.toString()));
            } finally {
                close(connection);
            }
        }
    }

    /** Downloads size bytes from the server into the file, to time the link. */
    public void ping(int timeout, int size, String filePath, IMessageCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        // The server answers /ping?size=n with n zero bytes; for example, size 1048576 writes a 1
        // MiB file.
        params.put("size", String.valueOf(size));
        HttpURLConnection connection = call("GET", "/ping", params, null, timeout, timeout, callback);
        if (connection != null) {
            try {
                // FileOutputStream replaces any file already at filePath. success() comes only
                // after the whole body has been copied and the file closed.
                OutputStream out = new FileOutputStream(filePath);
                try {
                    IOUtils.copy(connection.getInputStream(), out);
                } finally {
                    out.close();
                }
                callback.success();
            } catch (IOException e) {
                callback.error(new P2PException(e.toString()));
            } finally {
                close(connection);
            }
        }
    }

    /** Asks the source to show a PIN; the id names this phone. */
    public void request(int timeout, String id, IMessageCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        // The server answers /pin before its key check, so this works even without the right key.
        params.put("id", id);
        message("/pin", params, timeout, timeout, callback);
    }

    /** Tells the source this target is done. */
    public void sendDone(int timeout, String ip, IMessageCallback callback) {
        // The ip is not sent; with no parameters, the proof signs only "/done?".
        message("/done", null, timeout, timeout, callback);
    }

    /** Asks the source to remove this target. */
    public void removeItem(int connectTimeout, int timeout, String ip, IMessageCallback callback) {
        // This is the only message that takes a separate connect timeout; the others use one
        // timeout for both.
        message("/remove", null, connectTimeout, timeout, callback);
    }

    public void sendStatus(Status status, int timeout, IMessageCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            // The Status travels as its JSON string in the "status" field, and the server rebuilds
            // it with new JSONObject.
            params.put("status", status.toJson().toString());
        } catch (Exception e) {
            callback.error(new P2PException("bad status: " + e));
            return;
        }
        message("/status", params, timeout, timeout, callback);
    }

    private void message(String path, Map<String, String> params, int connectTimeout, int timeout,
                         IMessageCallback callback) {
        // Every message is a POST. success() is called only for a 200 answer, whose body is then
        // closed unread.
        if (close(call("POST", path, params, null, connectTimeout, timeout, callback))) {
            callback.success();
        }
    }

    /**
     * Sends a request with this phone's version and the proof of the key; the connection when the
     * server answered OK, else null after telling the callback.
     */
    private HttpURLConnection call(String method, String path, Map<String, String> params,
                                   Map<String, String> headers, int connectTimeout, int timeout,
                                   ICallback callback) {
        try {
            // GET carries the form in the query and POST in the body. For example, {id=7} gives
            // GET /item?id=7, while null or empty params give no "?".
            String form = params == null ? "" : form(params);
            URL url = new URL("http", host, port, "GET".equals(method) && form.length() > 0 ? path + "?" + form : path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod(method);
            // The server stores this header as its remote version.
            connection.setRequestProperty("version", localVersion.toString());
            String key = configuration.getEncryptionKey();
            // With a null or empty key no proof is sent; a server that has a key, or runs in
            // secure mode, then answers 401.
            if (key != null && key.length() > 0) {
                // The proof covers the path and params only, not the extra headers set next.
                connection.setRequestProperty("key", proof(key, path, params));
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if ("POST".equals(method)) {
                byte[] body = form.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Fixed-length mode sends the exact byte count of the UTF-8 form as the
                // Content-Length.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // getResponseCode sends the request and waits for the status line; receiving any code,
            // even an error code, counts as connected.
            int code = connection.getResponseCode();
            connected = true;
            // On 200 the connection is left open, and the caller releases it through close() or
            // json().
            if (code == HttpURLConnection.HTTP_OK) {
                return connection;
            }
            connection.disconnect();
            log.info("Client: " + path + " answered " + code);
            // 401 means the proof was missing or wrong, and it is reported apart from other HTTP
            // errors.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                callback.unauthorized();
            } else {
                callback.error(new P2PHttpException(code, connection.getResponseMessage()));
            }
        } catch (IOException e) {
            // Any I/O failure, such as a timeout or a refused connection, marks the client as not
            // connected.
            connected = false;
            log.infoWithException("Client: " + path + " failed", e);
            callback.error(new P2PException(e.toString()));
        }
        return null;
    }

    private JSONObject json(HttpURLConnection connection, ICallback callback) {
        if (connection == null) {
            return null;
        }
        try {
            // Reads the whole body as UTF-8. An empty or non-JSON body is reported as a bad
            // answer, and the connection is closed in both cases.
            return new JSONObject(IOUtils.toString(connection.getInputStream(), "UTF-8"));
        } catch (Exception e) {
            callback.error(new P2PException("bad answer: " + e));
            return null;
        } finally {
            close(connection);
        }
    }

    /** Closes the answer's stream; whether there was an answer. */
    private static boolean close(HttpURLConnection connection) {
        if (connection == null) {
            return false;
        }
        try {
            // Closing the input stream releases the connection. An error while closing is ignored,
            // because the answer has already been used.
            connection.getInputStream().close();
        } catch (IOException ignored) {
        }
        return true;
    }

    /**
     * What a call carries in the "key" header in place of the key itself: the HMAC-SHA256, keyed
     * with the key, of the path and its parameters in name order, in hex. The server works out the
     * same from what it was sent.
     */
    public static String proof(String key, String path, Map<String, String> params) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            // The params are copied into a TreeMap so that both sides sign them in name order,
            // whatever the map's own order. For example, /pin with {id=x} signs "/pin?id=x"; null
            // params sign "/pin?", the same as an empty map.
            String signed = path + "?" + (params == null ? "" : form(new TreeMap<String, String>(params)));
            StringBuilder proof = new StringBuilder();
            for (byte b : mac.doFinal(signed.getBytes("UTF-8"))) {
                // Each byte becomes two lowercase hex digits, so the proof of the 32-byte HMAC is
                // 64 characters long.
                proof.append(String.format("%02x", b));
            }
            return proof.toString();
        } catch (GeneralSecurityException e) {
            // A missing HmacSHA256 or a rejected key surfaces as an IOException, which call()
            // reports as an error.
            throw new IOException(e);
        }
    }

    private static String form(Map<String, String> params) throws IOException {
        // Joins the pairs with '&' in the map's iteration order, URL-encoding names and values as
        // UTF-8: a space becomes '+' and '&' becomes %26. An empty map gives "".
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return form.toString();
    }
}
