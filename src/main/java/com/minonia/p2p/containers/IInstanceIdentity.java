package com.minonia.p2p.containers;

/** Identity of this app instance in the p2p exchange. */
public interface IInstanceIdentity {
}
