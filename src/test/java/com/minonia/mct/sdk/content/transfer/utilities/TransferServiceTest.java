/*
 * Each test fills a fake phone, grants contacts and SMS read access, initializes the SDK with a
 * "p2p" storage manager, resets its session and binds the transfer service through
 * Mct.connectService, while teardown stops the server and the SDK threads. The tests then start
 * the server on port 0 and talk to it through p2p Clients from TestPeers. One pairs during a scan
 * held at the call logs and gets a partial then a full inventory, while a client with another key
 * is refused; one downloads a photo and the settings file byte for byte and reads settings and
 * source info; one sends statuses and checks the screen each opens. Answers records every callback
 * in arrival order, so assertions index into it.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.transfer.db.DB_SOURCE_SIDE;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.PeerToPeerFile;
import com.minonia.mct.sdk.transfer.PeerToPeerRemoteStorageManager;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.Client;
import com.minonia.p2p.callbacks.IGetSettingsCallback;
import com.minonia.p2p.callbacks.IGetSourceInfoCallback;
import com.minonia.p2p.callbacks.IItemCollectionCallback;
import com.minonia.p2p.callbacks.IMessageCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Progress;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.storage.factory.impl.FileOutputStreamFactoryImpl;
import com.minonia.storage.io.StreamOutputCollection;
import com.minonia.testing.FakeWallpaperManager;
import com.minonia.testing.NoProgress;
import com.minonia.testing.TestPeers;
import com.minonia.testing.TestPhone;
import com.minonia.util.LogImpl;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The source's transfer service, bound the way the app binds it (Mct.initialize, connectService),
 * serves a target's p2p Client on 127.0.0.1 the content its scan found.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeWallpaperManager.class)
public class TransferServiceTest {

    /**
     * A fresh folder per test holds the fake phone's files and the downloads.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application context;
    private TransferServiceRemoteInterface service;

    @Before
    public void bindService() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestPhone.fill(context, folder.newFolder());
        // Granted before initialize, so the SDK runs with read access to contacts and SMS.
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
        LogImpl log = new LogImpl();
        // The key "p2p" is the same one getItemCollection is called with in the tests.
        Map<String, RemoteStorageManager> managers = new HashMap<String, RemoteStorageManager>();
        managers.put("p2p", new PeerToPeerRemoteStorageManager(log));
        Mct.getInstance().initialize(context, log, managers, new FileOutputStreamFactoryImpl(new StreamOutputCollection()),
                context.getCacheDir().getAbsolutePath(), null, false, false, new ArrayList<String>());
        // The SDK instance outlives a test: each test is a new session, whose scan counts from 0.
        Mct.getInstance().resetTransferState();

        // Robolectric binds what the service's onBind hands out.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, TransferService.class),
                Robolectric.setupService(TransferService.class).onBind(new Intent(context, TransferService.class)));
        // A one-element array lets the anonymous listener hand the service out, since a captured
        // local must stay effectively final.
        final TransferServiceRemoteInterface[] bound = new TransferServiceRemoteInterface[1];
        Mct.getInstance().connectService(context, new MobileContentTransfer.ServiceConnectionListener() {
            @Override
            public void onServiceConnected(ServiceConnection connection, TransferServiceRemoteInterface service) {
                bound[0] = service;
            }
        });
        // Running the main looper delivers the bind callback; without it bound[0] is still null
        // and the assertion below fails.
        shadowOf(Looper.getMainLooper()).idle();
        service = bound[0];
        assertNotNull("connectService hands over the service", service);
        // This version comes back as the compatibility version of the source info read in the
        // download test.
        service.setLocalVersion("14.3.0.0");
    }

    @After
    public void stop() throws Exception {
        // Stops the server before the SDK threads, as each test left it running.
        service.stopServer();
        Mct.getInstance().stopThreads();
    }

    @Test
    public void pairedTargetGetsThePartialInventoryDuringTheScanThenTheFullOne() throws Exception {
        // Set before the server starts; the paired target uses the same key and the stranger uses
        // "other".
        service.setEncryptionKey("key-4711");
        // Port 0 is passed and the port in use is read back through getServerPort for each client.
        assertTrue(service.startServer(0, false));
        // Two latches pause the scan: callsScanned tells the test the call logs are done, and
        // asked holds the scan there until the target's first request is answered.
        final CountDownLatch callsScanned = new CountDownLatch(1);
        final CountDownLatch asked = new CountDownLatch(1);
        // The scan runs on its own thread and is joined later, so the test thread can query the
        // server while it runs.
        Thread scan = new Thread(() -> Mct.getInstance().getItemCollection("p2p", new NoProgress() {
            @Override
            public void onCategoryComplete(String category, long count) {
                if ("calllogs.sync".equals(category)) {
                    callsScanned.countDown();
                    // Blocking inside the callback stalls the scan right after calllogs.sync, so
                    // the next getItems arrives mid-scan.
                    await(asked);
                }
            }
        }));
        scan.start();
        await(callsScanned);

        Client target = TestPeers.prepareTarget(service.getServerPort(), "key-4711");
        Answers partial = new Answers();
        target.getItems(10000, null, 0, true, partial);
        // Releasing the scan only after the partial answer makes the second request see the
        // finished inventory.
        asked.countDown();
        scan.join();
        Answers full = new Answers();
        target.getItems(10000, null, 0, true, full);
        Client stranger = TestPeers.prepareTarget(service.getServerPort(), "other");
        Answers refused = new Answers();
        // The stranger's request and getItems add two answers in that order, read back as indices
        // 0 and 1.
        stranger.request(10000, "target", refused);
        stranger.getItems(10000, null, 0, true, refused);

        assertTrue(partial.answers.toString(), partial.answers.get(0).toString().startsWith("notReadyPartial"));
        // The partial JSON already carries the call log count, as that category finished before
        // the pause.
        assertEquals(2, new JSONObject(partial.partial).getJSONObject("standard").getJSONObject("calllogs.sync").getInt("count"));
        // A separate reader over what the scan saved gives the full inventory to compare with the
        // second answer.
        DB_SOURCE_SIDE scanned = new DB_SOURCE_SIDE(context, false);
        assertEquals(scanned.getItemCollection(null, ""), full.answers.get(0));
        scanned.close();
        assertEquals("the PIN may be asked for", "success", refused.answers.get(0));
        assertEquals("unauthorized", refused.answers.get(1));
    }

    @Test
    public void targetDownloadsItemsByteForByteAndReadsSettingsAndSourceInfo() throws Exception {
        // The scan runs to the end on the test thread before the server starts, so every item is
        // there to download.
        ItemCollection items = Mct.getInstance().getItemCollection("p2p", new NoProgress());
        assertTrue(service.startServer(0, false));
        Client target = TestPeers.prepareTarget(service.getServerPort(), null);
        PeerToPeerRemoteStorageManager storage = new PeerToPeerRemoteStorageManager(new LogImpl());
        // The storage manager downloads through this client into a new local folder, with a 10000
        // timeout and a 4096-byte array.
        storage.initialize(target, new LocalStorage(folder.newFolder().getPath()), 10000, new byte[4096]);
        Item photo = items.getItems("photos.sync").values().iterator().next();
        Item settingsItem = items.getItem("settings.sync");
        Answers answers = new Answers();

        // Each downloaded copy is compared with the file at the item's own path on the source.
        for (Item item : new Item[] {photo, settingsItem}) {
            File copy = new File(storage.downloadFile(new PeerToPeerFile(item, item.getPath()), answers).getPath());
            assertArrayEquals(FileUtils.readFileToByteArray(new File(item.getPath())), FileUtils.readFileToByteArray(copy));
        }
        // The two downloads leave one "complete" and one Settings answer, getSettings adds the
        // third and getSourceInfo the fourth, which is the order of the indices asserted below.
        target.getSettings(10000, answers);
        target.getSourceInfo(10000, answers);

        DB_SOURCE_SIDE scanned = new DB_SOURCE_SIDE(context, false);
        String settings = scanned.getSettings().toJson().toString();
        scanned.close();
        assertEquals("complete", answers.answers.get(0));
        assertEquals(settings, ((Settings) answers.answers.get(1)).toJson().toString());
        assertEquals(settings, ((Settings) answers.answers.get(2)).toJson().toString());
        SourceInfo source = (SourceInfo) answers.answers.get(3);
        assertEquals("android", source.getOs());
        // Matches the version set right after binding.
        assertEquals("14.3.0.0", source.getCompatibilityVersion());
    }

    @Test
    public void targetStatusesOpenTheSourceScreens() throws Exception {
        // Scanned first so the server has an inventory for the session.
        Mct.getInstance().getItemCollection("p2p", new NoProgress());
        assertTrue(service.startServer(0, false));
        Client target = TestPeers.prepareTarget(service.getServerPort(), null);

        // Each status starts one activity, and nextScreen reads its action.
        target.sendStatus(new Status(Status.Statuses.started), 10000, new Answers());
        assertEquals("com.minonia.p2p.ACTION_SERVER_TRANSFERRING_ACTIVITY", nextScreen());
        target.sendStatus(new Status(Status.Statuses.userFinished), 10000, new Answers());
        assertEquals("com.minonia.p2p.ACTION_SERVER_END_ACTIVITY", nextScreen());
        // The status thread resets the session right after it opens the end screen.
        for (int i = 0; i < 50 && Mct.getInstance().getProgress() != 0; i++) {
            // Polls at most 50 times at 100 ms, about 5 seconds, since the reset happens on
            // another thread.
            Thread.sleep(100);
        }
        assertEquals("a finished session lets the next scan start over", 0, Mct.getInstance().getProgress());
        // After the reset a cancelled status still opens the cancelled screen.
        target.sendStatus(new Status(Status.Statuses.cancelled), 10000, new Answers());
        assertEquals("com.minonia.p2p.ACTION_SERVER_CANCELLED_ACTIVITY", nextScreen());
    }

    /**
     * Waits up to 30 seconds and fails on timeout; an interrupt becomes an AssertionError so the
     * scan callback can call this without a checked exception.
     */
    private static void await(CountDownLatch latch) {
        try {
            assertTrue(latch.await(30, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The action of the next screen the service starts (it starts them from its own threads). */
    private String nextScreen() throws InterruptedException {
        // Polls at most 100 times at 50 ms, about 5 seconds; returning null then fails the
        // caller's assertEquals.
        for (int i = 0; i < 100; i++) {
            Intent started = shadowOf(context).getNextStartedActivity();
            if (started != null) {
                return started.getAction();
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Records what the client and the downloads answer, in order. */
    private static class Answers implements IItemCollectionCallback, IMessageCallback, IGetSettingsCallback,
            IGetSourceInfoCallback, RemoteStorageManager.TransferCallback {
        /**
         * Every recorded callback appends here, so tests read answers by their arrival index.
         */
        final List<Object> answers = new ArrayList<Object>();
        /**
         * The raw JSON from the last notReadyPartial, parsed by the partial-inventory assertion.
         */
        String partial;

        @Override
        public void success(ItemCollection items) {
            answers.add(items);
        }

        @Override
        public void notReady(int percentage, Progress progress) {
            answers.add("notReady " + percentage);
        }

        @Override
        public void notReadyPartial(int percentage, String partial) {
            answers.add("notReadyPartial " + percentage);
            this.partial = partial;
        }

        @Override
        public void success() {
            answers.add("success");
        }

        @Override
        public void success(Settings settings) {
            answers.add(settings);
        }

        @Override
        public void success(SourceInfo sourceInfo) {
            answers.add(sourceInfo);
        }

        @Override
        public SourceInfo getTargetSourceInfo() {
            // Fixed values describing this test client as the target side.
            return new SourceInfo("android", "2", "1.0", "1.0", "14.3.0.0", "");
        }

        @Override
        public String getSourceInfoFormat() {
            return "1";
        }

        @Override
        public void unauthorized() {
            answers.add("unauthorized");
        }

        @Override
        public void error(P2PException result) {
            answers.add(result.toString());
        }

        /**
         * Progress is left unrecorded so it cannot shift the indices the tests assert on.
         */
        @Override
        public void onProgress(ProgressInfo progressInfo) {
        }

        @Override
        public void onError(Exception e) {
            answers.add(e.toString());
        }

        @Override
        public void onComplete() {
            answers.add("complete");
        }

        /**
         * A settings download can report here, which is how a Settings object lands among the
         * answers.
         */
        @Override
        public void onSettingsReceived(Settings settings) {
            answers.add(settings);
        }
    }

}
