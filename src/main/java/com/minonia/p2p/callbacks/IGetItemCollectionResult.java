package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.ItemCollection;

/**
 * The source's answer to an inventory request: the full inventory once the scan is done (null
 * before), the part found so far, and the scan's progress in percent.
 */
public interface IGetItemCollectionResult {

    ItemCollection getFullCollection();

    ItemCollection getCurrentCollection();

    int getProgress();
}
