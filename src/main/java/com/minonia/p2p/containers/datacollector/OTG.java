package com.minonia.p2p.containers.datacollector;

/** The USB cable link and its status codes (300-305): table MCTOTG. */
public class OTG extends Base {

    public static final DcColumnInfo[] COLUMNS = {
            new DcColumnInfo("status", "string"),
            new DcColumnInfo("link_type", "string"),
            new DcColumnInfo("link_speed", "long")
    };
}
