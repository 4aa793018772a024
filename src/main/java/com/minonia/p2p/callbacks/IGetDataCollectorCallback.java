package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.datacollector.DataCollection;

/**
 * Told the source's data collection.
 */
public interface IGetDataCollectorCallback extends ICallback {

    void success(DataCollection dataCollection);
}
