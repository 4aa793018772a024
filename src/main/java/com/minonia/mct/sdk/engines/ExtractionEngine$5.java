package com.minonia.mct.sdk.engines;

import com.minonia.mct.sdk.interfaces.ContentProgress;

class ExtractionEngine$5 implements Runnable
{
  final ExtractionEngine engine;
  final ContentProgress progress;

  ExtractionEngine$5(ExtractionEngine engine, ContentProgress progress)
  {
    this.engine = engine;
    this.progress = progress;
  }

  @Override
  public void run()
  {
    this.engine.log.i(ExtractionEngine.logTag, "CONTENT-SCAN: Enter Settings Extraction Controller Thread");
    // Order matters: extractSettings passes engine.settings on to messagesUtil, so collectSettings
    // must fill it first.
    this.engine.settings = this.engine.collectSettings(this.progress);
    this.engine.extractSettings(this.progress);
    this.engine.advanceProgress();
    this.engine.log.i(ExtractionEngine.logTag, "CONTENT-SCAN: Exit Settings Extraction Controller Thread");
    // Shared with the calls thread, so it is cleared here only once that thread has ended; a calls
    // thread still running clears it when it ends.
    if (this.engine.callsThread == null || !this.engine.callsThread.isAlive()) {
      this.engine.callsSettingsRunning = false;
    }
    this.engine.writeOtgStatus();
  }
}
