package com.bridato.syncdrive.android.ui.cloudfallback.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.dv.DvCloudServer;
import com.minonia.mct.android.ui.launcher.DvRemoteStorageManager;
import com.minonia.mct.android.ui.launcher.LauncherIntentService;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.testing.AndroidServices;
import com.minonia.testing.CloudStorage;
import com.minonia.testing.FakeWallpaperManager;
import com.minonia.testing.NoProgress;
import com.minonia.testing.TestPhone;
import com.minonia.testing.TransferPhone;
import com.minonia.util.LogImpl;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A restore from the cloud storage's stand-in: the restore start lists the cloud copy's
 * categories, Restore runs the restore, and its summary follows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidServices.class, FakeWallpaperManager.class})
public class ContentRestoreActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aCloudRestoreRunsToItsSummary() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestPhone.fill(app, folder.newFolder());
        DvCloudServer server = CloudStorage.start(app, folder.newFolder());
        try {
            TransferServiceRemoteInterface service = TransferPhone.connect(app, Collections.<String>emptyList());
            LogImpl log = new LogImpl();
            DvRemoteStorageManager cloud = CloudStorage.manager(app, log);
            Mct mct = Mct.getInstance();
            mct.getRemoteStorageManagers().put("cloud", cloud);

            // a backup of this phone in the cloud
            CloudStorage.backUp(app, log, cloud);

            // the launcher's cloud pairing: the copy's inventory, the transfer service set for the cloud
            mct.getItemCollection("cloud", new NoProgress());
            service.prepareTransfer("cloud", null, 0, true);
            LauncherIntentService.setTransferServiceRemoteInterface(service);
            LauncherIntentService.setMobileContentTransfer(mct);

            Activity start = open(new Intent(app, ContentRestoreActivity.class).putExtra("bartLauncher", true));
            assertTrue(((TextView) start.findViewById(R.id.cloud_content_text)).getText().toString().contains("photos.sync"));
            start.findViewById(R.id.cloud_content_button).performClick();
            Activity progress = open(shadowOf(start).getNextStartedActivity());
            assertEquals(RestoreInProgressActivity.class, progress.getClass());

            // Robolectric records the service thread's progress broadcasts without handing them to
            // the screen's receiver: the test hands on the one that reports the restore complete.
            Intent complete = null;
            for (int i = 0; i < 600 && complete == null; i++) {
                AndroidServices.waitForNextScreen(progress, 100);
                for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                    Bundle report = sent.getBundleExtra("progress");
                    if ("com.minonia.p2p.TRANSFER_PROGRESS".equals(sent.getAction()) && report != null
                            && ((AllTransferableCategories) report.getSerializable("tallies")).isComplete()) {
                        complete = sent;
                    }
                }
            }
            app.sendBroadcast(complete);
            Intent next = AndroidServices.waitForNextScreen(progress, 10000);
            assertEquals(RestoreCompletedActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            server.stop();
            Mct.getInstance().stopThreads();
        }
    }

    /** Opens a screen the way the launcher service opens the restore (the app's start-up not run). */
    private static Activity open(Intent intent) throws Exception {
        intent.putExtra("is_app_entry_activity", true);
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
    }
}
