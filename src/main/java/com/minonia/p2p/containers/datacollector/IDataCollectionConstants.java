package com.minonia.p2p.containers.datacollector;

/** Marks the classes that upload a data collection. */
public interface IDataCollectionConstants {
}
