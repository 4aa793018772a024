/*
 * Per-category counts of available, selected, transferred and failed items and bytes. The values
 * come in through put or read, since this class has no setters of its own.
 */
package com.minonia.p2p.containers.datacollector;

/** One category's counts of a transfer: a row of table MCTContent. */
public class Content extends Base {

    /**
     * The array order is the field order of both the schema and each tab-separated row.
     */
    public static final DcColumnInfo[] COLUMNS = {
            new DcColumnInfo("name", "string"),
            new DcColumnInfo("available_items", "long"),
            new DcColumnInfo("available_bytes", "long"),
            new DcColumnInfo("selected_items", "long"),
            new DcColumnInfo("selected_bytes", "long"),
            new DcColumnInfo("transferred_items", "long"),
            new DcColumnInfo("transferred_bytes", "long"),
            new DcColumnInfo("failed_items", "long"),
            new DcColumnInfo("failed_bytes", "long")
    };
}
