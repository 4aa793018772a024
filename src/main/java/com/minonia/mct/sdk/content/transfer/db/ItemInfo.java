package com.minonia.mct.sdk.content.transfer.db;

import com.minonia.p2p.containers.Item;

/**
 * An item of the transfer with its category, and the bytes of it moved so far.
 */
public class ItemInfo {

    private final Item item;
    private final String category;
    private long progress;

    public ItemInfo(Item item, String category) {
        this.item = item;
        this.category = category;
    }

    public Item getItem() {
        return item;
    }

    public String getCategory() {
        return category;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }
}
