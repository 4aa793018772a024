package com.minonia.p2p.containers;

/** Identity of this app instance: its OS, a name and an id. */
public class InstanceIdentity implements IInstanceIdentity {

    private final Os os;
    private final String name;
    private final String id;

    public InstanceIdentity(Os os, String name, String id) {
        this.os = os;
        this.name = name;
        this.id = id;
    }
}
