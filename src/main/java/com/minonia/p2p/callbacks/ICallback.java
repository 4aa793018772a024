package com.minonia.p2p.callbacks;

import com.minonia.p2p.common.P2PException;

/**
 * The failures every p2p client call reports: an error, or the server refusing a client without
 * the right PIN key.
 */
public interface ICallback {

    void error(P2PException result);

    void unauthorized();
}
