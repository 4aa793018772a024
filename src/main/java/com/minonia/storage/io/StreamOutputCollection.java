package com.minonia.storage.io;

/**
 * The output streams of a FileOutputStreamFactoryImpl. No member is called yet.
 */
public class StreamOutputCollection {
}
