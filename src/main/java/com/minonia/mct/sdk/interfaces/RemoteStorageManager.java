package com.minonia.mct.sdk.interfaces;

import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.mct.sdk.transfer.UsageInfo;
import com.minonia.p2p.containers.settings.Settings;

/**
 * Where transferred files come from and go to: the other phone ("p2p") or the cloud storage
 * ("cloud").
 */
public interface RemoteStorageManager {

    /** The contacts vCard file, in the cache directory. */
    String contactsFile = "contacts.vcf";
    /** The ids of the MMS attachments, in the cache directory. */
    String mmsAttachmentsFile = "mmsattachments.txt";
    // Uploaded to the cloud after a transfer; the cloud restore downloads /inventory.txt and /dc.txt.
    String DATA_COLLECTION_FILE = "dc.txt";
    String TRANSFERRED_ITEMS_FILE = "inventory.txt";
    String PURGE_TRACKING_FILE = "purgetracking.txt";

    // Item types of the message and call log categories, for an older peer.
    String TYPE_SMS = "sms.sync";
    String TYPE_MMS = "mms.sync";
    String TYPE_MMS_ATTACHMENTS = "mms.sync.attachments";
    String TYPE_CALL_LOGS = "calllogs.sync";

    /**
     * Told how a download or upload goes.
     */
    interface TransferCallback {

        void onProgress(ProgressInfo progressInfo);

        void onError(Exception e);

        void onComplete();

        void onSettingsReceived(Settings settings);
    }

    /**
     * What the storage's peer supports.
     */
    interface Capabilities {

        int getVersion(String peerId);
    }

    /**
     * A failed storage operation.
     */
    class RemoteStorageManagerException extends Exception {

        public RemoteStorageManagerException(String message) {
            super(message);
        }

        public RemoteStorageManagerException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    File downloadFile(File file, TransferCallback callback) throws RemoteStorageManagerException;

    File uploadFile(File file, TransferCallback callback) throws RemoteStorageManagerException;

    /**
     * Connects to the storage; on the cloud this removes the existing repository.
     */
    void connect() throws RemoteStorageManagerException;

    /**
     * Opens the repository, creating it when missing.
     */
    void getRepository() throws RemoteStorageManagerException;

    void close();

    /**
     * "p2p" or "cloud".
     */
    String getBasePath();

    String getPeerId();

    Capabilities getCapabilities();

    UsageInfo getUsageInfo() throws RemoteStorageManagerException;
}
