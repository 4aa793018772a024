/*
 * Runs the SIM contacts pass on the "SIMEXTRACTOR" thread started by extractContacts, handing the
 * shared extractor a listener that carries the caller's progress, the shared maxPercent array and
 * the contacts output file. The start time lets the listener log elapsed milliseconds on
 * completion.
 */
package com.minonia.mct.sdk.engines;

import com.minonia.mct.sdk.interfaces.ContentProgress;

import java.io.File;

class ExtractionEngine$10 implements Runnable {
    final ExtractionEngine engine;
    final ContentProgress progress;
    final int[] maxPercent;
    final File file;

    ExtractionEngine$10(ExtractionEngine engine, ContentProgress progress, int[] maxPercent, File file) {
        this.engine = engine;
        this.progress = progress;
        this.maxPercent = maxPercent;
        this.file = file;
    }

    @Override
    public void run() {
        engine.log.i(ExtractionEngine.logTag, "CONTENT-SCAN: contacts:sim extraction thread now running");

        final long start = System.currentTimeMillis();
        engine.contactsExtractor
                .extractSim(new ExtractionEngine$10$1(this, start));
        engine.log.i(ExtractionEngine.logTag, "CONTENT-SCAN: contacts:sim extraction thread now ending");
    }
}
