package com.minonia.mct.sdk.transfer;

import com.minonia.p2p.containers.Item;

/**
 * A file of an inventory item, fetched from (or served to) the other phone.
 */
public class PeerToPeerFile extends File {

    /** The item whose file this is, for the storage manager in this package. */
    final Item item;

    public PeerToPeerFile(Item item, String path) {
        super(path);
        this.item = item;
    }
}
