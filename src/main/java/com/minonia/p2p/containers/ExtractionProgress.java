package com.minonia.p2p.containers;

import java.io.Serializable;

/** How far the content scan of one category has come: current of count. */
public class ExtractionProgress implements Serializable {

    private final String key;
    private final long current;
    private final long count;

    public ExtractionProgress(String key, long current, long count) {
        this.key = key;
        this.current = current;
        this.count = count;
    }

    public String getKey() {
        return key;
    }

    public long getCurrent() {
        return current;
    }

    public long getCount() {
        return count;
    }

    public boolean isComplete() {
        return current >= count;
    }
}
