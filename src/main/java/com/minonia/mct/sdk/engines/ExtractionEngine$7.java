/*
 * Exports SMS messages on their own thread into the sms.sync result file, then records the final
 * sms.sync item and copies the file to the responder as sessionId followed by "sms.sync.json".
 * smsCount is left in the engine for extractMessages to add to the MMS count, and a failed copy
 * sets messagesCopyFailed so no ready status is written.
 */
package com.minonia.mct.sdk.engines;

import com.minonia.mct.sdk.content.extraction.messages.Result;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.p2p.containers.Item;

import java.io.File;
import java.io.IOException;

class ExtractionEngine$7 implements Runnable {
    final ExtractionEngine engine;
    final ContentProgress progress;

    ExtractionEngine$7(ExtractionEngine engine, ContentProgress progress) {
        this.engine = engine;
        this.progress = progress;
    }

    @Override
    public void run() {
        engine.log.i(ExtractionEngine.logTag, "CONTENT-SCAN: sms extraction thread now running");
        Result result = new Result(engine.context);
        File destination = result.getFile("sms.sync");

        long start = System.currentTimeMillis();
        final int[] p = { 0 };

        engine.smsCount = engine.messagesUtil
                .exportSmsMessages(result, "sms.sync", new ExtractionEngine$7$1(this, p, destination));
        // Thread.interrupted also clears the flag; when the thread was interrupted during the
        // export, nothing is recorded or copied, and smsCount still holds whatever the export
        // returned.
        if (!Thread.interrupted()) {

            engine.items.putStandardItem("sms.sync", new Item(
                    "sms.sync", destination.getAbsolutePath(), "pending", destination
                    .length(), engine.smsCount));

            try {
                OTGManager.copyToResponder(destination, String.format(engine.sessionId
                        + "%s", "sms.sync.json"));
            } catch (IOException e) {
                e.printStackTrace();
                engine.messagesCopyFailed = true;
            }
            engine.log.debug(ExtractionEngine.logTag,
                    "CONTENT-SCAN: messages-> sms extraction, c: %d, t: %d ms",
                    new Object[] {
                            Integer.valueOf(engine.smsCount),
                            Long.valueOf(System.currentTimeMillis()
                                    - start) });
            engine.log.i(ExtractionEngine.logTag, "CONTENT-SCAN: mms extraction thread now ending");

        }
    }
}
