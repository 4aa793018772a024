package com.minonia.p2p.containers;

/** Raw content of an item (its thumbnail) as the server hands it out. */
public class Content {
}
