package com.bridato.syncdrive.android.model.p2p.contenttransfer.util;

import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.RestoreDetails;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The categories of a running transfer with what is done of each; the time left (seconds) comes
 * from the transfer speed.
 */
public class RestoreDetailsImpl implements RestoreDetails {

    private final Map<String, ItemCategory> categories = new LinkedHashMap<String, ItemCategory>();
    private long bytesPerSecond;

    @Override
    public long getTotalSize() {
        long total = 0;
        for (ItemCategory category : categories.values()) {
            total += category.getTotalBytes();
        }
        return total;
    }

    @Override
    public long getTransferredSize() {
        long transferred = 0;
        for (ItemCategory category : categories.values()) {
            transferred += category.getCompletedBytes();
        }
        return transferred;
    }

    /** Seconds left at the last speed, or 0 while the speed is unknown. */
    @Override
    public long getElapsedTime() {
        return bytesPerSecond > 0 ? (getTotalSize() - getTransferredSize()) / bytesPerSecond : 0;
    }

    @Override
    public void putCategory(String key, ItemCategory category) {
        categories.put(key, category);
    }

    @Override
    public ItemCategory[] getCategories() {
        return categories.values().toArray(new ItemCategory[categories.size()]);
    }

    @Override
    public ItemCategory getCategory(String key) {
        return categories.get(key);
    }

    /**
     * The category has transferred this much; a category not yet known is added with these counts
     * when it is to be added.
     */
    public void updateCategory(String key, boolean add, long transferredBytes, int transferredFiles) {
        ItemCategory old = categories.get(key);
        if (old != null) {
            categories.put(key, new ItemCategory(key, old.getTotalFiles(), transferredFiles, old.getErrorFiles(),
                    old.getTotalBytes(), transferredBytes));
        } else if (add) {
            categories.put(key, new ItemCategory(key, transferredFiles, transferredFiles, 0, transferredBytes,
                    transferredBytes));
        }
    }

    public void setBytesPerSecond(long bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }
}
