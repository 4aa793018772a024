package com.minonia.mct.sdk.transfer;

/**
 * How far an operation has come: the current count (items or bytes) out of a total.
 */
public class ProgressInfo {

    private long current;
    private long total;

    public ProgressInfo(long current, long total) {
        this.current = current;
        this.total = total;
    }

    public long getCurrent() {
        return current;
    }

    public long getTotal() {
        return total;
    }

    public void setProgress(long current) {
        this.current = current;
    }

    public void setMaximum(long total) {
        this.total = total;
    }
}
