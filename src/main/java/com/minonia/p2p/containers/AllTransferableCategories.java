package com.minonia.p2p.containers;

import java.util.ArrayList;

/**
 * The tallies of all categories of a transfer, with their byte totals. adjustTransferred counts
 * the partial bytes of the item in flight for one progress report.
 */
public class AllTransferableCategories extends ArrayList<TransferableCategory> {

    private long adjustment;

    public void adjustTransferred(long bytes) {
        adjustment += bytes;
    }

    public long getSizeInBytes() {
        long size = 0;
        for (TransferableCategory category : this) {
            size += category.getSizeInBytes();
        }
        return size;
    }

    public long getBytesRemaining() {
        long remaining = 0;
        for (TransferableCategory category : this) {
            remaining += category.getRemaining();
        }
        return remaining - adjustment;
    }

    public long getBytesTransferred() {
        return getSizeInBytes() - getBytesRemaining();
    }

    /** True when every category has all its files transferred. */
    public boolean isComplete() {
        for (TransferableCategory category : this) {
            if (category.getTransferredFiles() < category.getCount()) {
                return false;
            }
        }
        return true;
    }
}
