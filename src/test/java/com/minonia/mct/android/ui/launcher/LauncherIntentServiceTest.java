package com.minonia.mct.android.ui.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.minonia.mct.android.ui.MctLauncherWrapper;
import com.minonia.mct.sdk.Mct;
import com.minonia.testing.AndroidServices;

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
        LauncherIntentService service = Robolectric.buildService(LauncherIntentService.class, start).create().get();

        service.onStartCommand(start, 0, 1);

        assertEquals("[18]", statuses().toString());
        assertEquals("Invalid Parameters ", shadowOf(app).getBroadcastIntents().get(0).getStringExtra("MCT_EVENT_ID_DSC"));
    }

    @Test
    public void theAppsOwnStartIsTakenAsItArrivesThroughAndroid() throws InterruptedException {
        MctLauncherWrapper.getInstance(app).startTransfer();
        Intent start = shadowOf(app).getNextStartedService();
        LauncherIntentService service = Robolectric.buildService(LauncherIntentService.class, start).create().get();

        service.onStartCommand(AndroidServices.delivered(start), 0, 1);

        assertEquals("[1]", statuses().toString());
        Thread worker = service.workerThread;
        service.onStartCommand(new Intent().putExtra("RESET_COMMAND", "true"), 0, 2);
        worker.join(20000);
        Mct.getInstance().stopThreads();
        MctLauncherWrapper.getInstance(app).stopTransfer();
    }
}
