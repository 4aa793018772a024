/*
 * Relays call-log export progress from MctMessagesUtil to the caller under calllogs.sync. Every
 * progress call stores the calllogs.sync item again with the reported total and the file's current
 * size, then sleeps a millisecond so that an interrupt of the calls thread becomes the engine and
 * exporter cancel flags. Errors, completion and cancellation go to category error, category
 * complete and onEnd.
 */
package com.minonia.mct.sdk.engines;

import com.minonia.mct.sdk.content.extraction.messages.MctMessagesUtil;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.Item;

import java.io.File;

class ExtractionEngine$8 implements MctMessagesUtil.ProgressListener {
    final ExtractionEngine engine;
    final ContentProgress progress;
    final File callLogFile;

    ExtractionEngine$8(ExtractionEngine engine, ContentProgress progress, File callLogFile) {
        this.engine = engine;
        this.progress = progress;
        this.callLogFile = callLogFile;
    }

    @Override
    public final void onError(Exception e) {
        progress.onCategoryError("calllogs.sync", e);
    }

    @Override
    public final void onComplete(int current) {
        progress.onCategoryComplete("calllogs.sync", current);
    }

    @Override
    public final void onProgress(int current, int total) {
        progress.onCategoryProgress("calllogs.sync", new ProgressInfo(
                current, total));
        // Unlike the message listeners, this is not limited to the first positive total, so a
        // total of 0 is stored too; extractCalls later stores the final count.
        engine.items.putStandardItem("calllogs.sync", new Item("calllogs.sync",
                callLogFile.getAbsolutePath(),
                "pending", callLogFile.length(), total));
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            engine.log
                    .debug(ExtractionEngine.logTag,
                            "CONTENT-SCAN: calls extraction thread was sleep interrupted",
                            e, new Object[0]);
            engine.cancelled = true;
            engine.messagesUtil
                    .setCancelled(engine.cancelled);
        }
    }

    @Override
    public final void onCancelled(int total) {
        progress.onEnd();
    }
}
