/*
 * Connects the transfer layer to the cloud storage through DvApi, built here from the
 * configuration, and a sign-in helper taken from the authenticator. Each call fetches a fresh
 * token from the helper, and IOException and AuthenticationException become
 * RemoteStorageManagerException. connect removes the user's repository and getRepository creates
 * it. The current download is kept in a volatile field so that close, called from another thread,
 * can cancel it.
 */
package com.minonia.mct.android.ui.launcher;

import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.mct.sdk.transfer.UsageInfo;
import com.minonia.mct.sdk.transfer.dv.DvApi;
import com.minonia.mct.sdk.transfer.dv.operations.AuthenticationException;
import com.minonia.mct.sdk.transfer.dv.operations.CloudAuthHelper;
import com.minonia.mct.sdk.transfer.dv.operations.CloudFile;
import com.minonia.mct.sdk.transfer.dv.operations.DownloadTransferOperation;
import com.minonia.util.Log;

import java.io.IOException;

/**
 * The cloud storage as a RemoteStorageManager ("cloud"): uploads the source's files into the
 * user's repository, under their own path (the summary files dc.txt, inventory.txt and
 * purgetracking.txt at its root, where the restore reads them), and downloads them for the
 * restore into the configuration's download folder.
 */
public class DvRemoteStorageManager implements RemoteStorageManager {

    private final Log log;
    private final TMODvConfiguration configuration;
    private final DvApi dvApi;
    private final CloudAuthHelper authHelper;
    private volatile DownloadTransferOperation download;

    public DvRemoteStorageManager(Log log, TMODvConfiguration configuration, TMOAuthenticator authenticator) {
        this.log = log;
        this.configuration = configuration;
        this.dvApi = new DvApi(configuration, log);
        // The helper takes the authenticator's username and password at this point, so
        // setCredentials must come before this manager is built.
        this.authHelper = authenticator.getAuthHelper(dvApi);
    }

    /** The local file of the download, or null (after onError) when the repository has none. */
    @Override
    public File downloadFile(File file, TransferCallback callback) throws RemoteStorageManagerException {
        try {
            // getFile yields null when the repository has no file at this path, and that leads to
            // onError below.
            CloudFile cloudFile = dvApi.getFile(authHelper.getAuthInfo().getToken(), file.getPath());
            File local = null;
            if (cloudFile != null) {
                // A new operation is created for each download, and the field keeps it even after
                // it finishes.
                download = new DownloadTransferOperation(log, configuration, authHelper, dvApi);
                local = download.transfer(cloudFile, callback);
            }
            // Reached when the file was not found or the transfer returned no local file; the
            // callback gets onError instead of onComplete.
            if (local == null) {
                callback.onError(new RemoteStorageManagerException("not downloaded: " + file.getPath()));
                return null;
            }
            callback.onComplete();
            return local;
        } catch (IOException e) {
            throw new RemoteStorageManagerException("download of " + file.getPath() + " failed", e);
        } catch (AuthenticationException e) {
            throw new RemoteStorageManagerException("download of " + file.getPath() + " refused", e);
        }
    }

    @Override
    public File uploadFile(File file, TransferCallback callback) throws RemoteStorageManagerException {
        java.io.File local = new java.io.File(file.getPath());
        String name = local.getName();
        // The summary files go to the repository root under their bare name, whatever their local
        // folder is. For example, a local ".../x/" + DATA_COLLECTION_FILE is stored at "/" +
        // DATA_COLLECTION_FILE. Any other file uses its full local path as its remote path.
        String path = DATA_COLLECTION_FILE.equals(name) || TRANSFERRED_ITEMS_FILE.equals(name)
                || PURGE_TRACKING_FILE.equals(name) ? "/" + name : file.getPath();
        try {
            dvApi.putFile(authHelper.getAuthInfo().getToken(), path, local);
        } catch (IOException e) {
            throw new RemoteStorageManagerException("upload of " + file.getPath() + " failed", e);
        } catch (AuthenticationException e) {
            throw new RemoteStorageManagerException("upload of " + file.getPath() + " refused", e);
        }
        // Progress is reported only once, after putFile returns, with both values set to the file
        // length. The same File object is returned.
        callback.onProgress(new ProgressInfo(local.length(), local.length()));
        callback.onComplete();
        return file;
    }

    /** Removes the user's repository. */
    @Override
    public void connect() throws RemoteStorageManagerException {
        try {
            dvApi.deleteRepository(authHelper.getAuthInfo().getToken());
        } catch (Exception e) {
            throw new RemoteStorageManagerException("the repository could not be removed", e);
        }
    }

    @Override
    public void getRepository() throws RemoteStorageManagerException {
        try {
            dvApi.createRepository(authHelper.getAuthInfo().getToken());
        } catch (Exception e) {
            throw new RemoteStorageManagerException("the repository could not be opened", e);
        }
    }

    /** Cancels the download under way. */
    @Override
    public void close() {
        // Reads the volatile field once, so the null check and the cancel act on the same
        // operation even if a new download replaces it meanwhile.
        DownloadTransferOperation running = download;
        if (running != null) {
            running.cancelTransfer();
        }
    }

    @Override
    public String getBasePath() {
        return "cloud";
    }

    /** The cloud has no peer. */
    @Override
    public String getPeerId() {
        return null;
    }

    @Override
    public Capabilities getCapabilities() {
        // No capabilities or usage information are reported; callers get null from both methods.
        return null;
    }

    @Override
    public UsageInfo getUsageInfo() {
        return null;
    }
}
