package com.minonia.p2p.containers.datacollector;

import java.util.ArrayList;
import java.util.List;

/** A screen: how often it was shown and for how long, and its user actions: a row of table MCTPages. */
public class Page extends Base {

    public static final DcColumnInfo[] COLUMNS = {
            new DcColumnInfo("page_name", "string"),
            new DcColumnInfo("visits", "long"),
            new DcColumnInfo("time_spent", "long")
    };

    private final List<PageInteraction> interactions = new ArrayList<PageInteraction>();

    /** When the page was last shown, 0 while it is hidden; not sent. */
    long shownAt;

    public List<PageInteraction> getInteractions() {
        return interactions;
    }
}
