/*
 * Describes the phone itself, with its OS, version, maker and model and its id, uploaded as a row
 * of MCTDevice.
 */
package com.minonia.p2p.containers.datacollector;

/** The phone itself: table MCTDevice. */
public class Device extends Base {

    /**
     * All values are text columns, written in this order by DcInterpreter.
     */
    public static final DcColumnInfo[] COLUMNS = {
            new DcColumnInfo("os", "string"),
            new DcColumnInfo("os_version", "string"),
            new DcColumnInfo("manufacturer", "string"),
            new DcColumnInfo("model", "string"),
            new DcColumnInfo("device_model", "string"),
            new DcColumnInfo("device_os", "string"),
            new DcColumnInfo("device_id", "string")
    };
}
