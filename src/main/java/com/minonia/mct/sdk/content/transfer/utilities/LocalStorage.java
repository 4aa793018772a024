package com.minonia.mct.sdk.content.transfer.utilities;

import java.io.File;

/**
 * The folder on the target that files downloaded from the source go to.
 */
public class LocalStorage {

    private final String path;

    public LocalStorage(String path) {
        this.path = path;
    }

    /** The file of that name in the folder; the folder is made when missing. */
    public File getFile(String name) {
        File folder = new File(path);
        folder.mkdirs();
        return new File(folder, name);
    }
}
