package com.minonia.storage.factory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Opens the files the message store writes (MMS attachment parts).
 */
public interface FileOutputStreamFactory {

    FileOutputStream createFileOutputStream(File file) throws FileNotFoundException;
}
