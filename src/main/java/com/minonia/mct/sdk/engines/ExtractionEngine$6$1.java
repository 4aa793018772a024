/*
 * Relays MMS export progress from MctMessagesUtil to the caller under mms.sync. The first progress
 * call with a positive total records that total in the one-element array shared with the MMS
 * thread and stores an mms.sync item counting it, so a pending item exists before the export ends.
 * Cancellation from the exporter ends the caller's progress through onEnd.
 */
package com.minonia.mct.sdk.engines;

import com.minonia.mct.sdk.content.extraction.messages.MctMessagesUtil;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.Item;

import java.io.File;

class ExtractionEngine$6$1 implements MctMessagesUtil.ProgressListener {
    final ExtractionEngine$6 runnable;
    final int[] p;
    final File f;

    ExtractionEngine$6$1(ExtractionEngine$6 runnable, int[] p, File f) {
        this.runnable = runnable;
        this.p = p;
        this.f = f;
    }

    @Override
    public final void onError(Exception e) {
        runnable.progress.onCategoryError("mms.sync", e);
    }

    @Override
    public final void onComplete(int current) {
        runnable.progress.onCategoryComplete("mms.sync", current);
    }

    @Override
    public final void onProgress(int current, int total) {
        runnable.progress.onCategoryProgress("mms.sync", new ProgressInfo(
                current, total));

        // p[0] stays 0 until a positive total arrives: onProgress(0, 0) does nothing here,
        // onProgress(1, 250) records 250 and stores the item, and later calls skip it.
        if ((p[0] == 0) && (total > 0)) {
            p[0] = total;

            runnable.engine.items
                    .putStandardItem("mms.sync",
                            new Item(
                                    "mms.sync",
                                    f.getAbsolutePath(),
                                    "pending",
                                    f.length(), total));
        }

        try {
            // An interrupt of the MMS thread throws here and becomes the engine and exporter
            // cancel flags.
            Thread.sleep(1);
        } catch (InterruptedException e) {
            runnable.engine.log
                    .debug(ExtractionEngine.logTag,
                            "CONTENT-SCAN: mms extraction thread was sleep interrupted",
                            e, new Object[0]);
            runnable.engine.cancelled = true;
            runnable.engine.messagesUtil
                    .setCancelled(runnable.engine.cancelled);
        }
    }

    @Override
    public final void onCancelled(int total) {
        runnable.progress.onEnd();
    }
}
