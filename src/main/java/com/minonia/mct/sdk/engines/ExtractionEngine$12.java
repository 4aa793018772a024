/*
 * Runs the regular contacts pass on the "RegEXTRACTOR" thread started by extractContacts, calling
 * extract on the engine's shared contactsExtractor, the same object the SIM thread drives through
 * extractSim at the same time. The start time is handed to the listener for its elapsed-time logs.
 */
package com.minonia.mct.sdk.engines;

import com.minonia.mct.sdk.interfaces.ContentProgress;

import java.io.File;

class ExtractionEngine$12 implements Runnable {
    final ExtractionEngine engine;
    final ContentProgress progress;
    final int[] maxPercent;
    final File file;

    ExtractionEngine$12(ExtractionEngine engine, ContentProgress progress, int[] maxPercent, File file) {
        this.engine = engine;
        this.progress = progress;
        this.maxPercent = maxPercent;
        this.file = file;
    }

    @Override
    public void run() {
        engine.log.i(ExtractionEngine.logTag, "CONTENT-SCAN: contacts:regular extraction thread now running");

        final long l = System.currentTimeMillis();
        engine.contactsExtractor
                .extract(new ExtractionEngine$12$1(this, l));
        engine.log.i(ExtractionEngine.logTag, "CONTENT-SCAN: contacts:regular extraction thread now ending");
    }
}
