/*
 * Describes the link between the phones, with its type, SSID, speed and channel width, uploaded as
 * a row of MCTNetworking.
 */
package com.minonia.p2p.containers.datacollector;

/** The link between the phones: table MCTNetworking. */
public class Networking extends Base {

    public static final DcColumnInfo[] COLUMNS = {
            new DcColumnInfo("link_type", "string"),
            new DcColumnInfo("ssid", "string"),
            new DcColumnInfo("link_speed", "long"),
            new DcColumnInfo("channel_width", "long")
    };
}
