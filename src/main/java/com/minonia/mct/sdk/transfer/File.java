package com.minonia.mct.sdk.transfer;

/**
 * A file handed to or returned by a RemoteStorageManager: its path and size.
 */
public class File {

    private final String path;
    private long size;

    public File(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
