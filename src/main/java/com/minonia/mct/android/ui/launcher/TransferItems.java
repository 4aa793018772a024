package com.minonia.mct.android.ui.launcher;

/**
 * One category of a launcher transfer: its file count and size, and how many of its files and
 * bytes have been transferred.
 */
public class TransferItems {

    private final long fileCount;
    private long size;

    public TransferItems(String name, long fileCount, long size) {
        this.fileCount = fileCount;
        this.size = size;
    }

    public long getFileCount() {
        return fileCount;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * True once the category is transferred: its transferred files reach its file count, or its
     * transferred bytes reach its size (a category file such as the contacts' vCard counts its
     * entries, not files).
     */
    public boolean update(int files, long bytes) {
        return files >= fileCount || size > 0 && bytes >= size;
    }
}
