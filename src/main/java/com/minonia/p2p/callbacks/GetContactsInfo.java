package com.minonia.p2p.callbacks;

/**
 * The source's contacts: how many, and the vCard file with the byte offset they start at.
 */
public class GetContactsInfo {

    private final int count;
    private final long offset;
    private final String path;

    public GetContactsInfo(int count, long offset, String path) {
        this.count = count;
        this.offset = offset;
        this.path = path;
    }

    public int getCount() {
        return count;
    }

    public long getOffset() {
        return offset;
    }

    public String getPath() {
        return path;
    }
}
