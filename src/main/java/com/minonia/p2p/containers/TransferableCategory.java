package com.minonia.p2p.containers;

import java.io.Serializable;

/**
 * Tally of one category during a transfer: its item count and size, the bytes still to move and
 * the files done.
 */
public class TransferableCategory implements Serializable {

    private final String name;
    private final int count;
    private final long sizeInBytes;
    private final long remaining;
    private int transferredFiles;

    public TransferableCategory(String name, int count, long sizeInBytes, long remaining) {
        this.name = name;
        this.count = count;
        this.sizeInBytes = sizeInBytes;
        this.remaining = remaining;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public long getRemaining() {
        return remaining;
    }

    public int getTransferredFiles() {
        return transferredFiles;
    }

    public void setTransferredFiles(int transferredFiles) {
        this.transferredFiles = transferredFiles;
    }
}
