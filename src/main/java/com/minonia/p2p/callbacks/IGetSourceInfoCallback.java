package com.minonia.p2p.callbacks;

import com.minonia.p2p.events.SourceInfo;

/**
 * Gives the target's own SourceInfo to send, and is told the source's.
 */
public interface IGetSourceInfoCallback extends ICallback {

    void success(SourceInfo sourceInfo);

    SourceInfo getTargetSourceInfo();

    String getSourceInfoFormat();
}
