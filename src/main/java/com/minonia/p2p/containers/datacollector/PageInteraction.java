package com.minonia.p2p.containers.datacollector;

/** A user action on a page: a row of table MCTPageInteractions. */
public class PageInteraction extends Base {

    public static final DcColumnInfo[] COLUMNS = {
            new DcColumnInfo("page_name", "string"),
            new DcColumnInfo("action", "string"),
            new DcColumnInfo("time", "date")
    };
}
