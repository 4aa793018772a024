package com.minonia.p2p.containers.datacollector;

/** A name-value pair of the additional values: a row of table MCTAdditional. */
public class NPValue extends Base {

    NPValue(String name, String value) {
        put("name", name);
        put("value", value);
    }
}
