package com.minonia.p2p.containers.datacollector;

import java.util.ArrayList;
import java.util.List;

/** The per-category counts of a transfer. */
public class Contents {

    private final List<Content> contentList = new ArrayList<Content>();

    public List<Content> getContentList() {
        return contentList;
    }
}
