package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Progress;

/**
 * Told the source's inventory, or how far its scan is: with the partial inventory (as JSON) when
 * the source has one.
 */
public interface IItemCollectionCallback extends ICallback {

    void success(ItemCollection items);

    void notReady(int percentage, Progress progress);

    void notReadyPartial(int percentage, String partialId);
}
