package com.minonia.mct.sdk.transfer.dv.operations;

import com.minonia.mct.sdk.transfer.File;

/**
 * A file in the cloud storage: its path in the repository, its size and the URL it is read from.
 */
public class CloudFile extends File {

    private final String url;

    public CloudFile(String path, String url, long size) {
        super(path);
        this.url = url;
        setSize(size);
    }

    public String getUrl() {
        return url;
    }
}
