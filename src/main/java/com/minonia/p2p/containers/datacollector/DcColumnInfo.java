package com.minonia.p2p.containers.datacollector;

/**
 * A column of an uploaded table: the record value it takes and its type in the schema.
 */
public class DcColumnInfo {

    final String name;
    final String type;

    public DcColumnInfo(String name, String type) {
        this.name = name;
        this.type = type;
    }
}
