package com.minonia.storage.factory;

/**
 * Opens the files the message store writes (MMS attachment parts). Its members come with
 * MmsClientMessageStore, the one class that will use them.
 */
public interface FileOutputStreamFactory {
}
