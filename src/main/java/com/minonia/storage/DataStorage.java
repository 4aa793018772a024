package com.minonia.storage;

import android.os.Environment;

import com.minonia.util.Log;

/**
 * The phone's storage the received content goes to. The tag arguments name the caller in the log.
 */
public class DataStorage {

    /** False after shutdown, until the app restarts syncing. */
    public boolean enabled = true;

    private final Log log;

    public DataStorage(Log log) {
        this.log = log;
    }

    public String getStoragePath(String tag) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        log.debug(tag, "getStoragePath(): %s", path);
        return path;
    }

    public void shutdown(String tag, String storageSetting) {
        log.debug(tag, "shutdown(%s)", storageSetting);
        enabled = false;
    }
}
