package com.minonia.mct.sdk.content.transfer.db;

import android.content.Context;

import com.minonia.p2p.containers.Item;

/**
 * The source side's store: this phone's own inventory and settings, as the scan saved them and
 * the server hands them out. A file of its own, apart from the target side's.
 */
public class DB_SOURCE_SIDE extends DB {

    public DB_SOURCE_SIDE(Context context) {
        this(context, true);
    }

    /** With writable false, the store is opened for reading. */
    public DB_SOURCE_SIDE(Context context, boolean writable) {
        super(context, SOURCE_FILE, writable);
    }

    public Item getItemById(String id) {
        return findItem("item_id = ?", id);
    }
}
