/*
 * Receives progress from the SIM contacts pass, forwards it to the caller's ContentProgress and
 * keeps the shared contacts.sync item at the highest step any contacts pass has reported. Its
 * maxPercent array is the one also used by the legacy and regular passes, so all three raise one
 * common value. Category progress calls double as interruption checkpoints that flag both the
 * engine and the extractor as cancelled.
 */
package com.minonia.mct.sdk.engines;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.Item;

class ExtractionEngine$10$1 implements ContentProgress {
    final ExtractionEngine$10 runnable;
    final long start;

    ExtractionEngine$10$1(ExtractionEngine$10 runnable, long start) {
        this.runnable = runnable;
        this.start = start;
    }

    @Override
    public final void onProgress(ProgressInfo p) {
        runnable.progress.onCategoryProgress("contacts.sync", p);
        int newStep = (int) p.getCurrent();
        // Only a rise rewrites the item: with maxPercent[0] at 40, a step of 35 changes nothing
        // and a step of 42 stores 42 as the item's count.
        if (newStep > runnable.maxPercent[0]) {
            runnable.maxPercent[0] = newStep;
            runnable.engine.items.putStandardItem("contacts.sync", new Item("contacts.sync", runnable.file.getAbsolutePath(), "pending", runnable.file.length(), newStep));
        }
    }

    @Override
    public final void onError(Exception ex) {
    }

    @Override
    public final void onComplete() {
        runnable.engine.log.debug(ExtractionEngine.logTag, "importSim ");
    }

    @Override
    public final void onCategoryProgress(String category, ProgressInfo p) {
        runnable.progress.onCategoryProgress(category, p);
        int newStep = (int) p.getCurrent();
        if (newStep > runnable.maxPercent[0]) {
            runnable.maxPercent[0] = newStep;
            runnable.engine.items.putStandardItem("contacts.sync", new Item("contacts.sync", runnable.file.getAbsolutePath(), "pending", runnable.file.length(), newStep));
        }
        try {
            // Sleeping while the thread's interrupt flag is set throws at once, so an interrupt
            // from cancelExtraction or stopForOs surfaces here and is passed on as the cancel
            // flag.
            Thread.sleep(1L);
        } catch (InterruptedException e) {
            runnable.engine.log.debug(ExtractionEngine.logTag, "CONTENT-SCAN: sim extraction thread was sleep interrupted", e, new Object[0]);
            runnable.engine.cancelled = true;
            runnable.engine.contactsExtractor.setCancelled(runnable.engine.cancelled);
        }
    }

    @Override
    public final void onCategoryError(String category, Exception ex) {
    }

    @Override
    public final void onCategoryComplete(String category, long count) {
        runnable.progress.onCategoryComplete("contacts.sync", count);
        runnable.engine.log.debug(ExtractionEngine.logTag, "CONTENT-SCAN: SIM contacts extraction: size=%d, count=%d, time=%d ms", Long.valueOf(count), Integer.valueOf(runnable.engine.contactsExtractor.getCount()), Long.valueOf(System.currentTimeMillis() - start));
    }

    @Override
    public final void onEnd() {
    }
}
