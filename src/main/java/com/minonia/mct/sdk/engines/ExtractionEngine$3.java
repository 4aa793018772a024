/*
 * Runs messages extraction, which itself waits for the MMS and SMS threads, then advances the
 * overall percentage once and clears messagesRunning before rewriting the OTG status, so the
 * messages, sms, mms and attachment categories report 0.
 */
package com.minonia.mct.sdk.engines;

import com.minonia.mct.sdk.interfaces.ContentProgress;

class ExtractionEngine$3 implements Runnable
{
  final ExtractionEngine engine;
  final ContentProgress progress;

  ExtractionEngine$3(ExtractionEngine engine, ContentProgress progress)
  {
    this.engine = engine;
    this.progress = progress;
  }

  @Override
  public void run()
  {
    this.engine.log.i(ExtractionEngine.logTag, "CONTENT-SCAN: Enter Messages Extraction Controller Thread");

    this.engine.extractMessages(this.progress);
    this.engine.advanceProgress();

    this.engine.log.i(ExtractionEngine.logTag, "CONTENT-SCAN: Exit Messages Extraction Controller Thread");
    this.engine.messagesRunning = false;
    this.engine.writeOtgStatus();
  }
}
