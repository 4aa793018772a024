package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.Contact;

/**
 * Told the source's contact list.
 */
public interface IGetContactsCallback extends ICallback {

    void success(Contact[] contacts);
}
