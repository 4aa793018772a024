package com.minonia.p2p.containers.datacollector;

/**
 * What is uploaded for one transfer: this phone's collection as the target half and the
 * collection it received from the other phone as the source half (an empty one if none came),
 * plus metadata that both halves share.
 */
public class MergedCollection {

    private final DataCollection source;
    private final DataCollection target;
    private final Base metadata = new Base();

    public MergedCollection(DataCollection collection) {
        target = collection;
        source = collection.getRemoteCollection() != null ? collection.getRemoteCollection() : new DataCollection();
    }

    public DataCollection getSource() {
        return source;
    }

    public DataCollection getTarget() {
        return target;
    }

    public Base getMetadata() {
        return metadata;
    }

    /**
     * Gives both halves the metadata and the source's transfer id, so that their rows belong to
     * one transfer.
     */
    public void prepare() {
        if (source.get("transfer_id") != null) {
            metadata.put("transfer_id", source.get("transfer_id"));
        }
        source.putAll(metadata);
        target.putAll(metadata);
    }
}
