/*
 * Stores a successful contacts reply in the wrapper as P2PContacts. Error and unauthorized replies
 * leave the previous value in place.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.mct.sdk.content.transfer.device.P2PContacts;
import com.minonia.p2p.callbacks.IGetContactsCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.Contact;

class ContactsCallback
implements IGetContactsCallback {
    ServiceStub owner;

    @Override
    public void success( Contact[] contacts ) {
        owner.owner.p2pContacts = new P2PContacts(contacts);
    }

    @Override
    public void error( P2PException result ) { }

    @Override
    public void unauthorized() { }
}
