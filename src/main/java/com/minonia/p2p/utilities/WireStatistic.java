package com.minonia.p2p.utilities;

import java.io.Serializable;

/**
 * The measured speed of the link to the peer: the bytes moved and the milliseconds they took,
 * summed over the samples added, and the time a number of bytes will take at that speed. A speed
 * cap (bytes per millisecond, 0 for none) bounds the speed the estimates use.
 */
public class WireStatistic implements Serializable {

    private static final long serialVersionUID = 1L;

    private long milliseconds;
    private long bytes;
    private long speedCap;

    public WireStatistic() {
    }

    /** Starts with one sample, for example 1000 ms and a baseline speed in bytes per second. */
    public WireStatistic(int milliseconds, long bytes) {
        add(milliseconds, bytes);
    }

    public void add(long milliseconds, long bytes) {
        this.milliseconds += milliseconds;
        this.bytes += bytes;
    }

    /** Adds the samples of another statistic (the peer's, sent with its progress). */
    public void add(WireStatistic other) {
        add(other.milliseconds, other.bytes);
    }

    /** The average over all samples, without the cap; 0 before any time is measured. */
    public long getAverageTransferRate() {
        return milliseconds == 0 ? 0 : bytes * 1000 / milliseconds;
    }

    /** The speed the estimates use: the average, bounded by the cap when one is set. */
    public long getBytesPerSecond() {
        long rate = getAverageTransferRate();
        return speedCap > 0 ? Math.min(rate, speedCap * 1000) : rate;
    }

    /** The time the bytes take at {@link #getBytesPerSecond()}; 0 while no speed is known. */
    public long calculateMilliseconds(long bytes) {
        long rate = getBytesPerSecond();
        return rate == 0 ? 0 : bytes * 1000 / rate;
    }

    public long getSpeedCap() {
        return speedCap;
    }

    public void setSpeedCap(long speedCap) {
        this.speedCap = speedCap;
    }
}
