/*
 * Starts LauncherIntentService with various extras and checks the status codes it broadcasts to
 * StatusUpdateReceiver. A helper collects the MCT_EVENT_ID of each such broadcast in send order,
 * and each test compares that list with what it expects. For example, 18 comes with the "Invalid
 * Parameters " description, and 24 answers a command sent without its selection.
 */
package com.minonia.mct.android.ui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.minonia.mct.android.ui.MctLauncherWrapper;
import com.minonia.mct.sdk.Mct;
import com.minonia.testing.AndroidServices;
import com.minonia.testing.TransferPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Broadcasts with any other action are skipped, and a missing event id reads as 0.
     */
    private List<Integer> statuses() {
        List<Integer> statuses = new ArrayList<Integer>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.minonia.mct.android.ui.launcher.StatusUpdateReceiver".equals(sent.getAction())) {
                statuses.add(sent.getIntExtra("MCT_EVENT_ID", 0));
            }
        }
        return statuses;
    }

    @Test
    public void aStartWithAnUnknownTransferTypeIsAnsweredWithInvalidParameters() {
        Intent start = new Intent(app, LauncherIntentService.class)
                .putExtra("UI_MODE", "hide").putExtra("TRANSFER_TYPE", "ftp")
                .putExtra("TRANSFER_MODE", "both").putExtra("CATEGORY_SELECTION_MODE", "hide");
        // create() runs the service's onCreate. onStartCommand is then called by hand, so the test
        // chooses the start id.
        LauncherIntentService service = Robolectric.buildService(LauncherIntentService.class, start).create().get();

        service.onStartCommand(start, 0, 1);

        assertEquals("[18]", statuses().toString());
        // The description ends in a space, and reading it from the first broadcast ties it to the
        // 18.
        assertEquals("Invalid Parameters ", shadowOf(app).getBroadcastIntents().get(0).getStringExtra("MCT_EVENT_ID_DSC"));
    }

    /**
     * A start without a UI mode opens the app and ends, one without extras too, and the next start
     * without a transfer type is answered with invalid parameters.
     */
    @Test
    public void startsWithoutAUiModeOrATransferTypeEndAndTheNextIsServed() {
        LauncherIntentService service = Robolectric.buildService(LauncherIntentService.class).create().get();

        service.onStartCommand(new Intent(app, LauncherIntentService.class).putExtra("LCID", "en"), 0, 1);
        service.onStartCommand(new Intent(app, LauncherIntentService.class), 0, 2);
        service.onStartCommand(new Intent(app, LauncherIntentService.class).putExtra("UI_MODE", "hide")
                .putExtra("TRANSFER_MODE", "both").putExtra("CATEGORY_SELECTION_MODE", "hide"), 0, 3);

        // The first two starts report 1 each. The third has a UI mode but no transfer type and
        // reports 18, so the service goes on serving after the earlier starts end.
        assertEquals("[1, 1, 18]", statuses().toString());
        assertEquals("Invalid Parameters ", shadowOf(app).getBroadcastIntents().get(2).getStringExtra("MCT_EVENT_ID_DSC"));
    }

    /**
     * A target start with neither a pair string nor an OTG device: a calling app's command 1
     * without its selection is answered 24 while the app runs on, the pairing fails (8) and ends
     * the start, and the next start is served.
     */
    @Test(timeout = 300000)
    public void aStartWithNothingToPairWithFailsAndTheNextStartIsServed() throws Exception {
        Intent start = new Intent(app, LauncherIntentService.class).putExtra("UI_MODE", "hide")
                .putExtra("TRANSFER_TYPE", "p2p").putExtra("TRANSFER_MODE", "target")
                .putExtra("CATEGORY_SELECTION_MODE", "hide").putExtra("CATEGORY_SELECTION", "all.sync");
        LauncherIntentService service = Robolectric.buildService(LauncherIntentService.class, start).create().get();
        service.onStartCommand(AndroidServices.delivered(start), 0, 1);
        // the data-collection listener and the helper take commands (the helper then waits for the
        // transfer service)
        Intent command = new Intent("com.minonia.mct.transferCommand").putExtra("COMMAND_ID", 1);
        // Polls every 10 ms, for up to 60 s, until two receivers take the command action, so the
        // command is not sent before the helper listens. On time-out the assertion fails the test.
        for (long end = System.currentTimeMillis() + 60000; shadowOf(app).getReceiversForIntent(command).size() < 2; Thread.sleep(10)) {
            assertTrue("the helper takes commands", System.currentTimeMillis() < end);
        }
        app.sendBroadcast(command);
        // Waits until the service stops itself, which marks the end of the first start.
        TransferPhone.await("the start ends", () -> shadowOf(service).isStoppedBySelf());

        service.onStartCommand(AndroidServices.delivered(start), 0, 2);
        // The worker is read right after the second start, so the wait below follows that start's
        // thread.
        Thread worker = service.workerThread;
        TransferPhone.await("the next start fails too", () -> !worker.isAlive());
        // Idling delivers any pending main-looper work before the statuses are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> statuses = statuses();
        // The 24 is removed once, wherever it falls, because its place among the other codes
        // depends on timing. What remains must be two identical runs of 1, 3, 8.
        assertTrue(statuses.remove(Integer.valueOf(24)));
        assertEquals("[1, 3, 8, 1, 3, 8]", statuses.toString());
        Mct.getInstance().stopThreads();
    }

    @Test
    public void theAppsOwnStartIsTakenAsItArrivesThroughAndroid() throws InterruptedException {
        // startTransfer starts the service through the platform. Robolectric records that intent
        // rather than running it, so the test takes it from getNextStartedService.
        MctLauncherWrapper.getInstance(app).startTransfer();
        Intent start = shadowOf(app).getNextStartedService();
        LauncherIntentService service = Robolectric.buildService(LauncherIntentService.class, start).create().get();

        service.onStartCommand(AndroidServices.delivered(start), 0, 1);

        assertEquals("[1]", statuses().toString());
        Thread worker = service.workerThread;
        // A second start carrying RESET_COMMAND "true" is sent, and the test then waits up to 20 s
        // for the first start's worker to end.
        service.onStartCommand(new Intent().putExtra("RESET_COMMAND", "true"), 0, 2);
        worker.join(20000);
        // Both singletons are stopped so that their threads and transfer state do not reach other
        // tests.
        Mct.getInstance().stopThreads();
        MctLauncherWrapper.getInstance(app).stopTransfer();
    }
}
