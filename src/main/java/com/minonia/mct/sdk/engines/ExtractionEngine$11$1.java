/*
 * Listens to the legacy contacts pass and folds its progress into the contacts.sync category.
 * Progress steps raise the maxPercent value shared with the SIM and regular passes and rewrite the
 * contacts.sync item only when they exceed it. Unlike the other contacts listeners, onProgress is
 * not forwarded to the caller, and category progress, category errors and completion are all
 * reported under contacts.sync whatever category the extractor names.
 */
package com.minonia.mct.sdk.engines;

import com.minonia.mct.sdk.content.extractors.ContactsLegacyExtractor;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.Item;

class ExtractionEngine$11$1 implements ContentProgress {
    final ExtractionEngine$11 outer;
    final ContactsLegacyExtractor extractor;
    final long start;

    ExtractionEngine$11$1(ExtractionEngine$11 outer, ContactsLegacyExtractor extractor, long start) {
        this.outer = outer;
        this.extractor = extractor;
        this.start = start;
    }

    @Override
    public final void onProgress(ProgressInfo p) {
        int newStep = (int) p.getCurrent();
        // With maxPercent[0] at 0, a first step of 12 stores 12 and writes the item with count 12;
        // a later step of 10 leaves both alone.
        if (newStep > outer.maxPercent[0]) {
            outer.maxPercent[0] = newStep;
            outer.engine.items.putStandardItem("contacts.sync", new Item("contacts.sync", outer.file.getAbsolutePath(), "pending", outer.file.length(), newStep));
        }
    }

    @Override
    public final void onError(Exception ex) {
    }

    @Override
    public final void onComplete() {
    }

    @Override
    public final void onCategoryProgress(String category, ProgressInfo p) {
        // The extractor's own category is replaced by contacts.sync, so the caller sees one
        // category for every contacts pass.
        outer.progress.onCategoryProgress("contacts.sync", p);
        int newStep = (int) p.getCurrent();
        if (newStep > outer.maxPercent[0]) {
            outer.maxPercent[0] = newStep;
            outer.engine.items.putStandardItem("contacts.sync", new Item("contacts.sync", outer.file.getAbsolutePath(), "pending", outer.file.length(), newStep));
        }
        try {
            // An interrupt reaching this sleep cancels the local legacy extractor rather than the
            // engine's contactsExtractor, and sets the engine-wide cancelled flag.
            Thread.sleep(1L);
        } catch (InterruptedException e) {
            outer.engine.log.debug(ExtractionEngine.logTag, "CONTENT-SCAN: legacy extraction thread was sleep interrupted", e, new Object[0]);
            outer.engine.cancelled = true;
            extractor.setCancelled(outer.engine.cancelled);
        }
    }

    @Override
    public final void onCategoryError(String category, Exception ex) {
        outer.progress.onCategoryError("contacts.sync", ex);
    }

    @Override
    public final void onCategoryComplete(String category, long count) {
        outer.progress.onCategoryComplete("contacts.sync", count);
        outer.engine.log.debug(ExtractionEngine.logTag, "CONTENT-SCAN: Legacy contacts extraction: size=%d, count=%d (ignored/skipped=%d), time=%d ms", Long.valueOf(count), Integer.valueOf(extractor.getCount()), Integer.valueOf(extractor.getSkippedCount()), Long.valueOf(System.currentTimeMillis() - start));
    }

    @Override
    public final void onEnd() {
    }
}
