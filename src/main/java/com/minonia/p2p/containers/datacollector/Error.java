package com.minonia.p2p.containers.datacollector;

/** The error codes met, as one row of table MCTErrors. */
public class Error extends Base {

    public static final DcColumnInfo[] COLUMNS = {
            new DcColumnInfo("error_codes", "string")
    };
}
