package com.minonia.p2p.containers.datacollector;

import java.io.Serializable;

/** Upload progress of a merged collection: one progress for the source half, one for the target. */
public class MergedDataCollectionProgress implements Serializable {

    private final DataCollectionProgress source = new DataCollectionProgress();
    private final DataCollectionProgress target = new DataCollectionProgress();

    public DataCollectionProgress getSource() {
        return source;
    }

    public DataCollectionProgress getTarget() {
        return target;
    }
}
