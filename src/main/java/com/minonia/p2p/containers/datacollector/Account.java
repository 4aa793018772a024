package com.minonia.p2p.containers.datacollector;

/** The phone's subscriber: table MCTAccount. */
public class Account extends Base {

    public static final DcColumnInfo[] COLUMNS = {
            new DcColumnInfo("mdn", "string")
    };
}
