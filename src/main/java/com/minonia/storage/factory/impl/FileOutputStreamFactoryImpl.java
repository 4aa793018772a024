/*
 * Opens each file as a new FileOutputStream over the File it is given; the StreamOutputCollection
 * passed to the constructor is kept in a field.
 */
package com.minonia.storage.factory.impl;

import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.storage.io.StreamOutputCollection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * The FileOutputStreamFactory the SDK is set up with, over a StreamOutputCollection.
 */
public class FileOutputStreamFactoryImpl implements FileOutputStreamFactory {

    private final StreamOutputCollection streams;

    public FileOutputStreamFactoryImpl(StreamOutputCollection streams) {
        this.streams = streams;
    }

    @Override
    public FileOutputStream createFileOutputStream(File file) throws FileNotFoundException {
        // Opening creates the file or truncates an existing one; a path to a directory, or one
        // whose parent folder is missing, throws FileNotFoundException.
        return new FileOutputStream(file);
    }
}
