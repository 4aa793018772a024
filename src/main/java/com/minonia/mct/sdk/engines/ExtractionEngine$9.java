/*
 * Relays settings export progress to the caller under settings.sync, storing the settings.sync
 * item again with the reported total and the file's current size on every call. Errors, completion
 * and cancellation go to category error, category complete and onEnd.
 */
package com.minonia.mct.sdk.engines;

import com.minonia.mct.sdk.content.extraction.messages.MctMessagesUtil;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.Item;

import java.io.File;

class ExtractionEngine$9 implements MctMessagesUtil.ProgressListener {
    final ExtractionEngine engine;
    final ContentProgress progress;
    final File settingsFile;

    ExtractionEngine$9(ExtractionEngine engine, ContentProgress progress, File settingsFile) {
        this.engine = engine;
        this.progress = progress;
        this.settingsFile = settingsFile;
    }

    @Override
    public final void onError(Exception e) {
        progress.onCategoryError("settings.sync", e);
    }

    @Override
    public final void onComplete(int current) {
        progress.onCategoryComplete("settings.sync", current);
    }

    @Override
    public final void onProgress(int current, int total) {
        progress.onCategoryProgress("settings.sync", new ProgressInfo(
                current, total));
        // Each call rewrites the item, so the last progress call before extractSettings stores its
        // own item decides the interim count.
        engine.items
                .putStandardItem("settings.sync",
                        new Item("settings.sync", settingsFile
                                .getAbsolutePath(), "pending", settingsFile
                                .length(), total));
        try {
            // The one-millisecond sleep is the interrupt checkpoint: an interrupt of the settings
            // thread throws here and sets the engine's cancelled flag and the exporter's cancel
            // flag through messagesUtil.
            Thread.sleep(1);
        } catch (InterruptedException e) {
            engine.log
                    .debug(ExtractionEngine.logTag,
                            "CONTENT-SCAN: settings extraction thread was sleep interrupted",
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
