package com.minonia.p2p.containers;

/** The operating system of a phone taking part in a transfer. */
public enum Os {
    android, blackberry
}
