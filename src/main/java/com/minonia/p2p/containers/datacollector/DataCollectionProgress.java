package com.minonia.p2p.containers.datacollector;

import java.util.HashMap;

/** Whether each table of one collection was handed to the upload library, by table name. */
public class DataCollectionProgress extends HashMap<String, Boolean> {

    public void set(String tableName, boolean added) {
        put(tableName, added);
    }
}
