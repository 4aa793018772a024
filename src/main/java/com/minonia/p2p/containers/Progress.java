package com.minonia.p2p.containers;

/** Retrieval progress the source reports with a not-ready inventory answer. */
public class Progress {
}
