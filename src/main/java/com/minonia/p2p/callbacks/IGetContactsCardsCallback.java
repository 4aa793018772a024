package com.minonia.p2p.callbacks;

import java.io.InputStream;

/**
 * Told the number of the source's contacts and given their vCards, a stream open during the call.
 */
public interface IGetContactsCardsCallback extends ICallback {

    void success(int contactsCount, InputStream result);
}
