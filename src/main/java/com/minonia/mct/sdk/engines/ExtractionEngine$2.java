/*
 * Runs media extraction on its own thread and then clears mediaRunning before rewriting the OTG
 * status, so the photos, videos, music and document categories report status 0. Unlike the other
 * controller threads it does not call advanceProgress.
 */
package com.minonia.mct.sdk.engines;

import com.minonia.mct.sdk.interfaces.ContentProgress;

class ExtractionEngine$2 implements Runnable {
    final ExtractionEngine engine;
    final ContentProgress progress;

    ExtractionEngine$2(ExtractionEngine engine, ContentProgress progress) {
        this.engine = engine;
        this.progress = progress;
    }

    @Override
    public void run() {
        this.engine.log.i(ExtractionEngine.logTag, "CONTENT-SCAN: Enter Media Extraction Controller Thread");
        this.engine.extractMedia(this.progress);

        this.engine.log.i(ExtractionEngine.logTag, "CONTENT-SCAN: Exit Media Extraction Controller Thread");
        this.engine.mediaRunning = false;
        this.engine.writeOtgStatus();
    }
}
