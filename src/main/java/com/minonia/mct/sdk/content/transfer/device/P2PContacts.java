package com.minonia.mct.sdk.content.transfer.device;

import com.minonia.p2p.containers.Contact;

/**
 * The contact list an older source sent over p2p.
 */
public class P2PContacts {

    private final Contact[] contacts;

    public P2PContacts(Contact[] contacts) {
        this.contacts = contacts;
    }
}
