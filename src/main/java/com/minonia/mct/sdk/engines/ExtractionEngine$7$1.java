/*
 * Relays SMS export progress to the caller under sms.sync and, on the first call with a positive
 * total, stores a pending sms.sync item counting that total in the shared one-element array.
 * Errors, completion and cancellation are passed on as category error, category complete and
 * onEnd.
 */
package com.minonia.mct.sdk.engines;

import com.minonia.mct.sdk.content.extraction.messages.MctMessagesUtil;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.Item;

import java.io.File;

class ExtractionEngine$7$1 implements MctMessagesUtil.ProgressListener {
    final ExtractionEngine$7 runnable;
    final int[] percent;
    final File f;

    ExtractionEngine$7$1(ExtractionEngine$7 runnable, int[] percent, File f) {
        this.runnable = runnable;
        this.percent = percent;
        this.f = f;
    }

    @Override
    public final void onError(Exception e) {
        runnable.progress.onCategoryError("sms.sync", e);
    }

    @Override
    public final void onComplete(int current) {
        runnable.progress.onCategoryComplete("sms.sync", current);
    }

    @Override
    public final void onProgress(int current, int total) {
        runnable.progress.onCategoryProgress("sms.sync", new ProgressInfo(
                current, total));

        // With percent[0] still 0, onProgress(3, 120) records 120 and stores the item; every later
        // call finds 120 and skips it.
        if ((percent[0] == 0) && (total > 0)) {
            percent[0] = total;

            runnable.engine.items
                    .putStandardItem("sms.sync",
                            new Item(
                                    "sms.sync",
                                    f.getAbsolutePath(),
                                    "pending",
                                    f.length(), total));
        }
        // The sleep, and with it the interrupt checkpoint, runs only while a positive total is
        // reported; calls with a total of 0 neither pause nor notice an interrupt.
        if (total > 0) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                runnable.engine.log
                        .i(ExtractionEngine.logTag,
                                "CONTENT-SCAN: sms extraction thread was sleep interrupted");
                runnable.engine.cancelled = true;
                runnable.engine.messagesUtil
                        .setCancelled(runnable.engine.cancelled);
            }
        }
    }

    @Override
    public final void onCancelled(int total) {
        runnable.progress.onEnd();
    }
}
