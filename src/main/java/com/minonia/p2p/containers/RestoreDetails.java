package com.minonia.p2p.containers;

/** The categories of a scan or transfer with their totals, as sent in status updates. */
public interface RestoreDetails {

    long getTotalSize();

    long getTransferredSize();

    long getElapsedTime();

    void putCategory(String key, ItemCategory category);

    ItemCategory[] getCategories();

    ItemCategory getCategory(String key);
}
