/*
 * Serves HTTP through HttpEngine, whose single handler passes every request to serve(). serve()
 * records the call time and the client's version and answers /ping and /pin straight away. Every
 * other path has to pass the key check, and then the IServerCallback stored by start() supplies
 * the content. Answers are ChunkedResponses: JSON for structured data, and streamed bodies for
 * files, zeros, vCards, messages and call logs. Start, stop, and the client's /done and /remove
 * are reported to an optional IServerStatusCallback.
 */
package com.minonia.p2p;

import com.minonia.p2p.callbacks.GetContactsInfo;
import com.minonia.p2p.callbacks.IGetItemCollectionResult;
import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.callbacks.IServerStatusCallback;
import com.minonia.p2p.callbacks.ServerStatus;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.handlers.BaseHandler;
import com.minonia.p2p.handlers.server.ChunkedResponse;
import com.minonia.p2p.helpers.JSONHelper;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.Version;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * The source phone's p2p server: answers the target's Client over HTTP with what its
 * IServerCallback gives. Paths: /ping, /pin, /items (inventory, "not ready" with the partial
 * inventory until the scan is done), /item?id= (an item's file), /settings, /sourceinfo,
 * /datacollection, /feedbackscore, /contacts (count header and vCards), /messages?type=,
 * /attachments, /calllogs, and the posts /status, /done, /remove. Every request but /ping and /pin
 * must carry the proof of the encryption key (Client.proof) in the "key" header when the server has
 * one or is in secure mode.
 */
public class Server {

    /** The role a source reports in its SourceInfo. */
    public static final int ROLE = 1;

    /**
     * Length of the PIN the callback is asked to generate for /pin.
     */
    static final int PIN_LENGTH = 4;

    private final IConfiguration configuration;
    private final ILogging log;
    private final HttpEngine engine;
    /**
     * These fields are volatile so that writes made on one thread are seen by the threads that
     * serve requests.
     */
    private volatile IServerCallback callback;
    private volatile IServerStatusCallback statusCallback;
    private volatile Version localVersion;
    private volatile Version remoteVersion;
    private volatile String folder;
    /**
     * Set by serve() on every request, refused ones included; 0 until the first call.
     */
    private volatile long lastCallTime;

    public Server(IConfiguration configuration, ILogging log) {
        this.configuration = configuration;
        this.log = log;
        this.localVersion = new Version(configuration.getVersion());
        this.engine = new HttpEngine(new BaseHandler() {
            @Override
            public ChunkedResponse handle(String method, String path, Map<String, String> headers,
                                          Map<String, String> params) throws Exception {
                // The method is ignored: the path alone selects the answer, so a GET and a POST to
                // the same path are served alike.
                return serve(path, headers, params);
            }
        }, log);
    }

    /** Serves on the port (0 for any free one). */
    public void start(int port, IServerCallback callback) throws P2PException {
        // Stored before the engine listens, so the very first request already finds it.
        this.callback = callback;
        try {
            engine.start(port);
        } catch (IOException e) {
            // If listening fails, for example because the port is in use, a P2PException is thrown
            // and no started status is reported.
            throw new P2PException("cannot listen on port " + port + ": " + e.getMessage());
        }
        // getPort gives the port actually bound, which matters when 0 was asked for.
        log.info("Server: listening on port " + engine.getPort());
        report(ServerStatus.started);
    }

    public void stop() {
        engine.stop();
        report(ServerStatus.stopped);
    }

    public int getPort() {
        return engine.getPort();
    }

    /** This phone's first IPv4 address on a network, or the loopback address without one. */
    public String getIpAddress() {
        try {
            // Interfaces are taken in the order the system lists them. The first one that is up,
            // not loopback and has an IPv4 address wins, and its first such address is returned;
            // IPv6 addresses are skipped.
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()) {
                    for (InetAddress address : Collections.list(network.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            log.infoWithException("Server: reading the network interfaces", e);
        }
        // Also returned after a SocketException.
        return "127.0.0.1";
    }

    /** When a client last called (ms), 0 before any call. */
    public long getLastCallTime() {
        return lastCallTime;
    }

    public void setStatusCallback(IServerStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    public void setLocalVersion(Version localVersion) {
        this.localVersion = localVersion;
    }

    public Version getLocalVersion() {
        return localVersion;
    }

    /** The version the last client sent, the local one before any. */
    public Version getRemoteVersion() {
        return remoteVersion != null ? remoteVersion : localVersion;
    }

    /** The inventory folder served when a request names none. */
    public void setFolder(String folder) {
        this.folder = folder;
    }

    private void report(ServerStatus status) {
        // Read once into a local, so a concurrent setStatusCallback(null) cannot slip in between
        // the check and the call.
        IServerStatusCallback statusCallback = this.statusCallback;
        if (statusCallback != null) {
            // Each report works out the IP anew and passes the port and the last call time along
            // with the status.
            statusCallback.statusChanged(status, engine.getPort(), getIpAddress(), lastCallTime);
        }
    }

    private boolean isAuthorized(String key, String path, Map<String, String> params) throws IOException {
        String own = configuration.getEncryptionKey();
        // Without a key of its own, the server lets requests through unless it is in secure mode;
        // in secure mode it refuses every checked path.
        if (own == null || own.length() == 0) {
            return !configuration.isSecureMode();
        }
        // Recomputes the proof from the path and params as received and compares it with the
        // header in time that doesn't depend on where they differ. A missing header is refused.
        return key != null && MessageDigest.isEqual(Client.proof(own, path, params).getBytes("UTF-8"), key.getBytes("UTF-8"));
    }

    final ChunkedResponse serve(String path, Map<String, String> headers, Map<String, String> params)
            throws Exception {
        // Set first, so even refused or failing requests count as calls.
        lastCallTime = System.currentTimeMillis();
        // Without the header, the version stored earlier is kept.
        if (headers.containsKey("version")) {
            remoteVersion = new Version(headers.get("version"));
        }
        if (configuration.isTraceEnabled()) {
            log.debug("Server: " + path + " " + params.keySet());
        }
        IServerCallback callback = this.callback;
        if ("/ping".equals(path)) {
            callback.ping();
            // with ?size=n it answers n bytes, for timing the link
            return ok(params.containsKey("size") ? zeros(Integer.parseInt(params.get("size"))) : null);
        }
        if ("/pin".equals(path)) {
            log.info("Server: PIN requested by " + params.get("id"));
            // Answered before the key check, so a target without the key can still ask for a PIN.
            callback.generatePin(PIN_LENGTH);
            return ok(null);
        }
        // This check runs before the default folder is added below, because the client made its
        // proof over only the params it sent.
        if (!isAuthorized(headers.get("key"), path, params)) {
            log.info("Server: refused " + path + " without the right key");
            return new ChunkedResponse(HttpStatus.UNAUTHORIZED, null);
        }
        if ("/items".equals(path)) {
            // A folder named by the client wins; the server's own folder is only a default.
            if (!params.containsKey("folder") && folder != null) {
                params.put("folder", folder);
            }
            return items(callback.getItems(params, headers));
        }
        if ("/item".equals(path)) {
            Item item = callback.getItem(params.get("id"));
            if (item == null) {
                // An unknown id gives null, just as an unknown path does.
                return null;
            }
            File file = new File(item.getPath());
            // A path that is not an existing regular file, for example deleted or a directory, is
            // answered with 410 Gone.
            if (!file.isFile()) {
                return new ChunkedResponse(HttpStatus.GONE, null);
            }
            return BaseHandler.transfer(new FileInputStream(file));
        }
        if ("/settings".equals(path)) {
            Settings settings = callback.getSettings();
            return settings == null ? null : json(settings.toJson());
        }
        if ("/sourceinfo".equals(path)) {
            return json(callback.getSourceInfo(params).asJson());
        }
        if ("/datacollection".equals(path)) {
            DataCollection dataCollection = callback.getDataCollection();
            return dataCollection == null ? null : json(dataCollection.toJson());
        }
        if ("/feedbackscore".equals(path)) {
            FeedbackScore score = callback.getFeedbackScore();
            return score == null ? null : json(score.toJson());
        }
        if ("/contacts".equals(path)) {
            GetContactsInfo info = callback.getContactsInfo();
            if (info == null) {
                return null;
            }
            InputStream vcards = new FileInputStream(info.getPath());
            // The first offset bytes are skipped, so only the vCards from that point on are sent;
            // their count goes in the header Client.getContactsCards parses.
            vcards.skip(info.getOffset());
            ChunkedResponse response = BaseHandler.transfer(vcards);
            response.addHeader("contacts-count", String.valueOf(info.getCount()));
            return response;
        }
        if ("/messages".equals(path)) {
            return stream(callback.getMessagesByType(params.get("type")));
        }
        if ("/attachments".equals(path)) {
            return stream(callback.getMessagesAttachments());
        }
        if ("/calllogs".equals(path)) {
            return stream(callback.getCallLogs());
        }
        if ("/status".equals(path)) {
            // Rebuilds the Status from the JSON string that the client's sendStatus() posted.
            callback.message(new Status(new JSONObject(params.get("status"))));
            return ok(null);
        }
        if ("/done".equals(path)) {
            // /done and /remove only reach the status callback, not the IServerCallback.
            report(ServerStatus.clientDone);
            return ok(null);
        }
        if ("/remove".equals(path)) {
            report(ServerStatus.clientRemoved);
            return ok(null);
        }
        // Any other path gets null.
        return null;
    }

    /** Ready: {"status":"ready","items":...}; else {"status":"notReady","progress":n[,"partial":...]}. */
    private static ChunkedResponse items(IGetItemCollectionResult result) throws Exception {
        // For example, midway through the scan with progress 40 and a partial collection, this
        // gives {"status":"notReady","progress":40,"partial":{...}}, which the client hands to
        // notReadyPartial(40, ...).
        JSONObject answer = new JSONObject();
        ItemCollection full = result.getFullCollection();
        if (full != null) {
            answer.put("status", "ready");
            answer.put("items", new JSONHelper().toJson(full));
        } else {
            answer.put("status", "notReady");
            answer.put("progress", result.getProgress());
            ItemCollection partial = result.getCurrentCollection();
            if (partial != null) {
                answer.put("partial", new JSONHelper().toJson(partial));
            }
        }
        return json(answer);
    }

    private static ChunkedResponse stream(InputStream stream) {
        // A null stream from the callback becomes a null response, as for a missing item.
        return stream == null ? null : BaseHandler.transfer(stream);
    }

    private static ChunkedResponse json(JSONObject json) throws IOException {
        // The JSON text is sent as UTF-8 bytes in a 200 body, matching the UTF-8 read in
        // Client.json.
        return ok(new ByteArrayInputStream(json.toString().getBytes("UTF-8")));
    }

    /** A stream of size zero bytes (none for a size below one), made as it is read. */
    private static InputStream zeros(final int size) {
        return new InputStream() {
            // Counts down the bytes still to give; a size of zero or less ends the stream at once.
            private int left = size;

            @Override
            public int read() {
                if (left <= 0) {
                    return -1;
                }
                left--;
                return 0;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                // By InputStream's contract, a zero-length read returns 0 even at the end of the
                // stream.
                if (len == 0) {
                    return 0;
                }
                if (left <= 0) {
                    return -1;
                }
                // For example, size 10 read through a 4-byte buffer gives 4, 4 and 2, then -1.
                int n = Math.min(len, left);
                Arrays.fill(b, off, off + n, (byte) 0);
                left -= n;
                return n;
            }
        };
    }

    private static ChunkedResponse ok(InputStream body) {
        // Every successful answer is 200; a null body gives an answer with no content.
        return new ChunkedResponse(HttpStatus.OK, body);
    }
}
