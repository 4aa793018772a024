package com.minonia.p2p.common;

/**
 * The logger the p2p and data collection code writes to.
 */
public interface ILogging {

    void info(String message);

    void debug(String message);

    void error(String message);

    void infoWithException(String message, Exception ex);

    void debugWithException(Exception ex);
}
