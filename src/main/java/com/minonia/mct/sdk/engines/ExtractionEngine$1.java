/*
 * Runs the contacts extraction on its own thread, then advances the overall percentage once and
 * clears contactsRunning before rewriting the OTG status, so contacts.sync reports 0 and the 500
 * ms wait in startExtraction ends.
 */
package com.minonia.mct.sdk.engines;

import com.minonia.mct.sdk.interfaces.ContentProgress;

class ExtractionEngine$1 implements Runnable {
    final ExtractionEngine engine;
    final ContentProgress progress;

    ExtractionEngine$1(ExtractionEngine engine, ContentProgress progress) {
        this.engine = engine;
        this.progress = progress;
    }

    @Override
    public void run() {
        this.engine.log.i(ExtractionEngine.logTag, "CONTENT-SCAN: Enter Contact Extraction Controller Thread");

        this.engine.extractContacts(this.progress);
        this.engine.advanceProgress();

        this.engine.log.i(ExtractionEngine.logTag, "CONTENT-SCAN: Exit Contact Extraction Controller Thread");
        this.engine.contactsRunning = false;
        this.engine.writeOtgStatus();
    }
}
