package com.minonia.mct.sdk.transfer.cache;

import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.File;

import java.util.HashMap;
import java.util.Map;

/**
 * The process-wide set of remote files handed to the storage managers, one per storage and path,
 * so every user of a storage works on the same file object until the cache is cleared.
 */
public class TransferCache {

    private static final TransferCache INSTANCE = new TransferCache();

    private final Map<String, File> files = new HashMap<String, File>();

    public static TransferCache getInstance() {
        return INSTANCE;
    }

    /**
     * The file at the path of the storage, made on first use.
     */
    public synchronized File getFile(RemoteStorageManager storage, String path) {
        String key = storage.getBasePath() + ":" + path;
        File file = files.get(key);
        if (file == null) {
            file = new File(path);
            files.put(key, file);
        }
        return file;
    }

    public synchronized void clear() {
        files.clear();
    }
}
