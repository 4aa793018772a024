package com.minonia.mct.sdk.engines;

import com.minonia.mct.sdk.interfaces.ContentProgress;

class ExtractionEngine$4 implements Runnable
{
  final ExtractionEngine engine;
  final ContentProgress progress;

  ExtractionEngine$4(ExtractionEngine engine, ContentProgress progress)
  {
    this.engine = engine;
    this.progress = progress;
  }

  @Override
  public void run()
  {
    this.engine.log.i(ExtractionEngine.logTag, "CONTENT-SCAN: Enter Calls Extraction Controller Thread");
    this.engine.extractCalls(this.progress);
    this.engine.advanceProgress();
    this.engine.log.i(ExtractionEngine.logTag, "CONTENT-SCAN: Exit Calls Extraction Controller Thread");
    // Shared with the settings thread, which leaves it set while this thread runs, so
    // calllogs.sync reports 0 once the calls are done.
    this.engine.callsSettingsRunning = false;
    this.engine.writeOtgStatus();
  }
}
