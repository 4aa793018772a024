/*
 * Exports MMS messages on their own thread, then zips the attachment folder, records mms.sync and
 * mms.sync.attachments items and copies both files to the responder. The results land in engine
 * fields that extractMessages reads after joining this thread: mmsCount for the messages total,
 * attachmentCount to choose between the zip name and "none", and messagesCopyFailed to withhold
 * the ready status.
 */
package com.minonia.mct.sdk.engines;

import com.minonia.mct.sdk.ZipUtils;
import com.minonia.mct.sdk.content.extraction.messages.Result;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.p2p.containers.Item;

import java.io.File;
import java.io.IOException;

class ExtractionEngine$6 implements Runnable {
    final ExtractionEngine engine;
    final ContentProgress progress;

    ExtractionEngine$6(ExtractionEngine engine, ContentProgress progress) {
        this.engine = engine;
        this.progress = progress;
    }

    @Override
    public void run() {
        engine.log.i(ExtractionEngine.logTag, "CONTENT-SCAN: mms extraction thread now running");

        final Result result = new Result(engine.context);
        File destination = result.getFile("mms.sync");
        long start = System.currentTimeMillis();
        final int[] p = { 0 };
        int[] percent = { 0 };
        // The whole export runs on this thread; meanwhile the listener stores an early item with
        // the reported total.
        engine.mmsCount = engine.messagesUtil
                .exportMmsMessages(result, "mms.sync", new ExtractionEngine$6$1(this, p, destination));
        File attachmentsIdsFile = new File(
                engine.context.getCacheDir()
                        .getAbsolutePath()
                        + File.separator
                        + RemoteStorageManager.mmsAttachmentsFile);
        result.setAttachmentIdsFile(attachmentsIdsFile);
        try {
            // A failed zip leaves attachmentCount at its earlier value, which decides whether the
            // status line names the zip.
            engine.attachmentCount = ZipUtils.zip(
                    result.getAttachmentDirectory(), result.getAttachmentsZip());
        } catch (IOException e) {
            engine.log.debug(ExtractionEngine.logTag, "CONTENT-SCAN: Error zipping MMS attachments", e,
                    new Object[0]);
        }
        // This is the only advanceProgress call from the two message threads, so together with the
        // messages controller's own call messages.sync advances twice, matching its weight of 2 in
        // startExtraction.
        engine.advanceProgress();
        // Stores the item again, now with the final message count rather than the listener's early
        // total.
        engine.items.putStandardItem("mms.sync",
                new Item("mms.sync", destination.getAbsolutePath(), "pending",
                        destination.length(), engine.mmsCount));

        File attachmentsZip = result.getAttachmentsZip();

        engine.items.putStandardItem("mms.sync.attachments",
                new Item("mms.sync.attachments", attachmentsZip.getAbsolutePath(),
                        "pending", attachmentsZip.length(), 0));

        try {
            // sessionId is a UUID string, which has no % sign, so the format yields sessionId
            // immediately followed by the file name.
            OTGManager.copyToResponder(destination, String.format(engine.sessionId
                    + "%s", "mms.sync.json"));
            OTGManager.copyToResponder(attachmentsZip, String.format(engine.sessionId
                    + "%s", "mms.sync.attachments.zip"));
        } catch (IOException e) {
            e.printStackTrace();
            engine.messagesCopyFailed = true;
        }

        engine.log.debug(ExtractionEngine.logTag,
                "CONTENT-SCAN: messages-> mms extraction, c: %d, t: %d ms",
                new Object[] {
                        Integer.valueOf(engine.mmsCount),
                        Long.valueOf(System.currentTimeMillis() - start) });
        engine.log.i(ExtractionEngine.logTag, "CONTENT-SCAN: mms extraction thread now ending");

    }
}
