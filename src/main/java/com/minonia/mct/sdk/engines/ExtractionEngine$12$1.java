/*
 * Listens to the regular contacts pass on the engine's contactsExtractor, forwarding progress and
 * plain errors to the caller and raising the shared contacts.sync item whenever a step exceeds the
 * maxPercent value shared with the SIM and legacy passes. Completion reaches the caller through
 * onComplete, which reports contacts.sync with the extractor's count, while onCategoryComplete
 * only logs. Each category progress call sleeps a millisecond so that an interrupt becomes the
 * cancel flag on engine and extractor.
 */
package com.minonia.mct.sdk.engines;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.Item;

class ExtractionEngine$12$1 implements ContentProgress {
    final ExtractionEngine$12 runnable;
    final long start;

    ExtractionEngine$12$1(ExtractionEngine$12 runnable, long start) {
        this.runnable = runnable;
        this.start = start;
    }

    @Override
    public final void onProgress(ProgressInfo p) {
        runnable.progress.onCategoryProgress("contacts.sync", p);
        int newStep = (int) p.getCurrent();
        if (newStep > runnable.maxPercent[0]) {
            runnable.maxPercent[0] = newStep;
            runnable.engine.items.putStandardItem("contacts.sync", new Item("contacts.sync", runnable.file.getAbsolutePath(), "pending", runnable.file.length(), newStep));
        }
    }

    @Override
    public final void onError(Exception ex) {
        runnable.progress.onCategoryError("contacts.sync", ex);
    }

    @Override
    public final void onComplete() {
        // The count comes from the shared contactsExtractor, the same source extractContacts reads
        // for the final contacts.sync item.
        runnable.progress.onCategoryComplete("contacts.sync", runnable.engine.contactsExtractor.getCount());
        runnable.engine.log.debug(ExtractionEngine.logTag, "CONTENT-SCAN: Regular Contacts extraction complete: count=%d, (ignored/skipped=%d), time=%d ms", Integer.valueOf(runnable.engine.contactsExtractor.getCount()), Integer.valueOf(runnable.engine.contactsExtractor.getSkippedCount()), Long.valueOf(System.currentTimeMillis() - start));
    }

    @Override
    public final void onCategoryProgress(String category, ProgressInfo p) {
        // Unlike onProgress, this keeps the category the extractor passes rather than forcing
        // contacts.sync.
        runnable.progress.onCategoryProgress(category, p);
        int newStep = (int) p.getCurrent();
        // With maxPercent[0] at 60, a step of 61 rewrites the item with count 61; a later 58 from
        // the SIM pass leaves it at 61.
        if (newStep > runnable.maxPercent[0]) {
            runnable.maxPercent[0] = newStep;
            runnable.engine.items.putStandardItem("contacts.sync", new Item("contacts.sync", runnable.file.getAbsolutePath(), "pending", runnable.file.length(), newStep));
        }
        try {
            // Sleeping with the interrupt flag set throws at once, which is how an interrupt of
            // this thread from cancelExtraction is noticed.
            Thread.sleep(1L);
        } catch (InterruptedException e) {
            runnable.engine.log.debug(ExtractionEngine.logTag, "CONTENT-SCAN: contacts:regular extraction thread was sleep interrupted", e, new Object[0]);
            runnable.engine.cancelled = true;
            runnable.engine.contactsExtractor.setCancelled(runnable.engine.cancelled);
        }
    }

    @Override
    public final void onCategoryError(String category, Exception ex) {
    }

    @Override
    public final void onCategoryComplete(String category, long count) {
        runnable.engine.log.debug(ExtractionEngine.logTag, "CONTENT-SCAN: Regular [Contacts] extraction(cat=%s, size=%d); count=%d, (ignored/skipped=%d), time=%d ms", category, Long.valueOf(count), Integer.valueOf(runnable.engine.contactsExtractor.getCount()), Integer.valueOf(runnable.engine.contactsExtractor.getSkippedCount()), Long.valueOf(System.currentTimeMillis() - start));
    }

    @Override
    public final void onEnd() {
    }
}
