package com.minonia.mct.sdk.transfer;

import com.minonia.mct.sdk.content.transfer.utilities.LocalStorage;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.p2p.Client;
import com.minonia.p2p.callbacks.IGetItemCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.util.Log;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The source phone as the target's RemoteStorageManager ("p2p"): downloads the inventory items'
 * files over the p2p Client, or off the USB MTP device in OTG mode, into local storage. Uploads go
 * to the cloud only.
 */
public class PeerToPeerRemoteStorageManager implements RemoteStorageManager {

    private static final String TAG = "PeerToPeerRemoteStorageManager";

    private final Log log;
    private Client client;
    private LocalStorage localStorage;
    private int timeout;
    private byte[] buffer;
    private volatile boolean closed;

    public PeerToPeerRemoteStorageManager(Log log) {
        this.log = log;
    }

    /** The client to download with, where to, the timeout (ms) and the copy buffer. */
    public void initialize(Client client, LocalStorage localStorage, int timeout, byte[] buffer) {
        this.client = client;
        this.localStorage = localStorage;
        this.timeout = timeout;
        this.buffer = buffer;
        this.closed = false;
    }

    /**
     * Downloads a PeerToPeerFile's item into local storage, under the name of the source's file,
     * reporting the bytes against the item's size; the settings item's file is read and handed over
     * as Settings. Any other file is local already and is returned as it is. Null on failure,
     * after onError (as for every download once the storage is closed).
     */
    @Override
    public File downloadFile(File file, final TransferCallback callback) {
        if (!(file instanceof PeerToPeerFile)) {
            callback.onComplete();
            return file;
        }
        if (closed) {
            callback.onError(new P2PException("the transfer was stopped"));
            return null;
        }
        final Item item = ((PeerToPeerFile) file).item;
        String path = item.getPath();
        final java.io.File target = localStorage.getFile(
                path == null || path.length() == 0 ? item.getName() : new java.io.File(path).getName());
        final Exception[] failure = new Exception[1];
        if (OTGManager.isActive() && OTGManager.getInstance().isDeviceAttached()) {
            // over the USB cable the source is the MTP device: the item is read off it
            try {
                if (!OTGManager.getInstance().importItem(item, target)) {
                    failure[0] = new P2PException("the device gave no data for " + item.getId());
                }
            } catch (Exception e) {
                failure[0] = e;
            }
        } else {
            client.getItem(timeout, item.getId(), new IGetItemCallback() {
                @Override
                public void success(InputStream content) {
                    try {
                        OutputStream out = new FileOutputStream(target);
                        try {
                            long done = 0;
                            for (int read = content.read(buffer); read >= 0; read = content.read(buffer)) {
                                out.write(buffer, 0, read);
                                done += read;
                                callback.onProgress(new ProgressInfo(done, item.getSize()));
                            }
                        } finally {
                            out.close();
                        }
                    } catch (IOException e) {
                        failure[0] = e;
                    }
                }

                @Override
                public void error(P2PException result) {
                    failure[0] = result;
                }

                @Override
                public void unauthorized() {
                    failure[0] = new P2PHttpException(HttpStatus.UNAUTHORIZED.getRequestStatus(),
                            HttpStatus.UNAUTHORIZED.getDescription());
                }
            });
        }
        Settings settings = null;
        if (failure[0] == null && "settings.sync".equals(item.getName())) {
            try {
                settings = new Settings(new JSONObject(FileUtils.readFileToString(target, "UTF-8")));
            } catch (Exception e) {
                failure[0] = e;
            }
        }
        if (failure[0] != null) {
            log.warn(TAG, "download of %s failed", failure[0], item.getId());
            callback.onError(failure[0]);
            return null;
        }
        if (settings != null) {
            callback.onSettingsReceived(settings);
        } else {
            callback.onComplete();
        }
        PeerToPeerFile local = new PeerToPeerFile(item, target.getAbsolutePath());
        local.setSize(target.length());
        return local;
    }

    @Override
    public File uploadFile(File file, TransferCallback callback) throws RemoteStorageManagerException {
        throw new RemoteStorageManagerException("the p2p storage takes no uploads");
    }

    /** Nothing to connect: the client was prepared by the transfer service. */
    @Override
    public void connect() {
    }

    /** The source's files are its inventory; there is no repository to open. */
    @Override
    public void getRepository() {
    }

    /** Ends the downloads (the transfer was stopped) until the next initialize. */
    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String getBasePath() {
        return "p2p";
    }

    /** The source has no peer id of its own. */
    @Override
    public String getPeerId() {
        return null;
    }

    /** The source reports no capabilities. */
    @Override
    public Capabilities getCapabilities() {
        return null;
    }

    /** A phone reports no storage usage. */
    @Override
    public UsageInfo getUsageInfo() {
        return null;
    }
}
