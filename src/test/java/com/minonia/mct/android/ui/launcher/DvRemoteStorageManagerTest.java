/*
 * Fills a test phone in a temporary folder, starts a local DvCloudServer, and registers a p2p
 * manager and a cloud manager with the Mct singleton. The test then backs up and restores: it
 * picks one photo from the backup, looks it up in the inventory read back through Mct, downloads
 * it through the cloud manager, and compares its bytes with the original file. The server and
 * Mct's threads are stopped in a finally block, so a failure does not leave them running.
 */
package com.minonia.mct.android.ui.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.minonia.dv.DvCloudServer;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.PeerToPeerRemoteStorageManager;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.mct.sdk.transfer.cache.TransferCache;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.storage.factory.impl.FileOutputStreamFactoryImpl;
import com.minonia.storage.io.StreamOutputCollection;
import com.minonia.testing.CloudStorage;
import com.minonia.testing.FakeWallpaperManager;
import com.minonia.testing.NoProgress;
import com.minonia.testing.TestPhone;
import com.minonia.util.LogImpl;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A cloud backup and its restore against the cloud storage's stand-in: the source's scan is
 * uploaded by the transfer handler, the target reads the inventory back and downloads the photo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeWallpaperManager.class)
public class DvRemoteStorageManagerTest {

    /**
     * Each test gets its own folders, one for the phone content and one for the server storage,
     * and they are deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void whatTheSourceUploadsIsRestoredFromTheCloud() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestPhone.fill(app, folder.newFolder());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
        DvCloudServer server = CloudStorage.start(app, folder.newFolder());
        try {
            LogImpl log = new LogImpl();
            DvRemoteStorageManager cloud = CloudStorage.manager(app, log);
            Map<String, RemoteStorageManager> managers = new HashMap<String, RemoteStorageManager>();
            managers.put("p2p", new PeerToPeerRemoteStorageManager(log));
            managers.put("cloud", cloud);
            Mct mct = Mct.getInstance();
            // The map keys are the transfer type names passed later to getItemCollection, here
            // "cloud".
            mct.initialize(app, log, managers, new FileOutputStreamFactoryImpl(new StreamOutputCollection()),
                    app.getCacheDir().getAbsolutePath(), null, false, false, new ArrayList<String>());

            // the source, as the launcher's cloud pairing runs it
            Item photo = CloudStorage.backUp(app, log, cloud).getItems("photos.sync").values().iterator().next();

            // the target
            Map<String, Item> restored = mct.getItemCollection("cloud", new NoProgress()).getItems("photos.sync");
            // The lookup by item id checks that the restored inventory holds the same path that
            // was uploaded.
            assertEquals(photo.getPath(), restored.get(photo.getId()).getPath());
            // TransferCache gives the File entry for the cloud path, and downloadFile fetches it.
            // Because the callback ignores every event, the test judges the result itself.
            File local = cloud.downloadFile(TransferCache.getInstance().getFile(cloud, photo.getPath()), new Callback());
            assertNotNull(local);
            // Comparing the full bytes proves that the downloaded copy matches the source photo,
            // not just that a file exists.
            assertArrayEquals(FileUtils.readFileToByteArray(new java.io.File(photo.getPath())),
                    FileUtils.readFileToByteArray(new java.io.File(local.getPath())));
        } finally {
            server.stop();
            // Mct is a singleton, so its threads must be stopped here or they outlive this test.
            Mct.getInstance().stopThreads();
        }
    }

    /**
     * A transfer callback whose four methods all do nothing.
     */
    private static class Callback implements RemoteStorageManager.TransferCallback {
        public void onProgress(ProgressInfo progressInfo) {
        }

        public void onError(Exception e) {
        }

        public void onComplete() {
        }

        public void onSettingsReceived(Settings settings) {
        }
    }
}
