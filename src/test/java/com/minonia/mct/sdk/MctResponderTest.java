/*
 * Initializes Mct with a p2p manager, deletes the start-transfer action file from the responder
 * folder, and waits for an activity to be started in answer. The actionFile helper scans the
 * external storage root for folders whose names begin with the responder prefix. It returns the
 * first file whose name begins with the action followed by a dash. Mct's threads are stopped in a
 * finally block.
 */
package com.minonia.mct.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.PeerToPeerRemoteStorageManager;
import com.minonia.storage.factory.impl.FileOutputStreamFactoryImpl;
import com.minonia.storage.io.StreamOutputCollection;
import com.minonia.testing.FakeMediaScanner;
import com.minonia.testing.FakeWallpaperManager;
import com.minonia.util.LogImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The source's OTG responder threads, started by Mct.initialize: an action file that the target
 * takes off the responder folder (over MTP) is a request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeWallpaperManager.class, FakeMediaScanner.class})
public class MctResponderTest {

    @Test
    public void aMissingStartActionFileOpensTheTransferringScreen() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        LogImpl log = new LogImpl();
        Map<String, RemoteStorageManager> managers = new HashMap<String, RemoteStorageManager>();
        managers.put("p2p", new PeerToPeerRemoteStorageManager(log));
        Mct.getInstance().initialize(context, log, managers, new FileOutputStreamFactoryImpl(new StreamOutputCollection()),
                context.getCacheDir().getAbsolutePath(), null, false, false, new ArrayList<String>());
        try {
            // Deleting the file is the request itself. If no matching file exists, actionFile
            // returns null and this line throws; if the file cannot be deleted, the assertion
            // fails.
            assertTrue(actionFile("start-transfer-action").delete());

            Intent started = null;
            long end = System.currentTimeMillis() + 30000;
            // Polls every 100 ms, for up to 30 s. getNextStartedActivity returns null until some
            // activity has been started.
            while (null == started && System.currentTimeMillis() < end) {
                Thread.sleep(100);
                started = shadowOf(context).getNextStartedActivity();
            }
            assertNotNull("the source acts on the request", started);
            assertEquals("com.minonia.p2p.otg.ACTION_SERVER_TRANSFERRING_ACTIVITY", started.getAction());
        } finally {
            Mct.getInstance().stopThreads();
        }
    }

    // Returns null when no folder or file matches. The storage root and each responder folder must
    // be listable, since their listings are iterated directly.
    private static File actionFile(String action) {
        for (File folder : Environment.getExternalStorageDirectory().listFiles()) {
            if (folder.getName().startsWith("SncrOtgResponderMTP-")) {
                for (File file : folder.listFiles()) {
                    // The trailing dash keeps one action name from matching another action that
                    // merely begins with it.
                    if (file.getName().startsWith(action + "-")) {
                        return file;
                    }
                }
            }
        }
        return null;
    }
}
