/*
 * Runs the legacy contacts pass on the "LEGACYEXTRACTOR" thread, which extractContacts starts only
 * when includeLegacy is set. It builds a fresh ContactsLegacyExtractor over the engine's vcfPath
 * and, once extract returns, copies that extractor's kept and skipped counts into the engine
 * fields read by getLegacyCount and getLegacySkippedCount.
 */
package com.minonia.mct.sdk.engines;

import com.minonia.mct.sdk.content.extractors.ContactsLegacyExtractor;
import com.minonia.mct.sdk.interfaces.ContentProgress;

import java.io.File;

class ExtractionEngine$11 implements Runnable {
    final ExtractionEngine engine;
    final int[] maxPercent;
    final File file;
    final ContentProgress progress;

    ExtractionEngine$11(ExtractionEngine engine, int[] maxPercent, File file, ContentProgress progress) {
        this.engine = engine;
        this.maxPercent = maxPercent;
        this.file = file;
        this.progress = progress;
    }

    @Override
    public void run() {
        engine.log.i(ExtractionEngine.logTag, "CONTENT-SCAN: contacts:legacy extraction thread now running");

        long start = System.currentTimeMillis();
        final ContactsLegacyExtractor ext = new ContactsLegacyExtractor(
                engine.context,
                engine.vcfPath, "contacts.sync");
        ext.extract(new ExtractionEngine$11$1(this, ext, start));
        // Read after extract returns, so the counts are final for this pass.
        engine.legacySkippedCount = ext.getSkippedCount();
        engine.legacyCount = ext.getCount();
        engine.log.i(ExtractionEngine.logTag, "CONTENT-SCAN: contacts:legacy extraction thread now ending");
    }
}
