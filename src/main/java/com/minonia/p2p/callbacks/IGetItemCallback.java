package com.minonia.p2p.callbacks;

import java.io.InputStream;

/**
 * Given the file of an inventory item, a stream open during the call.
 */
public interface IGetItemCallback extends ICallback {

    void success(InputStream content);
}
