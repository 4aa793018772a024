package com.minonia.storage.factory;

import java.io.File;

import javax.inject.Inject;

/**
 * Makes the File objects for paths, so screens can be given other files in tests.
 */
public class FileFactory {

    @Inject
    public FileFactory() {
    }

    public File createFile(String path) {
        return new File(path);
    }
}
