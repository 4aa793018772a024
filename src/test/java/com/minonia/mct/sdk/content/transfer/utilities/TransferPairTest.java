package com.minonia.mct.sdk.content.transfer.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;

import com.minonia.mct.sdk.Mct;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.Item;
import com.minonia.testing.FakeWallpaperManager;
import com.minonia.testing.SourcePhone;
import com.minonia.testing.TransferPhone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A target phone (this run) and a source phone (SourcePhone, a run of its own) transfer over
 * 127.0.0.1 as the app's screens drive them: the target asks for the PIN, pairs with it, fetches
 * the inventory, picks categories and downloads and restores them, settings included.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeWallpaperManager.class)
public class TransferPairTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<AllTransferableCategories> progress = Collections.synchronizedList(new ArrayList<AllTransferableCategories>());
    private final List<SourcePhone> sources = new ArrayList<SourcePhone>();
    private TransferServiceRemoteInterface service;

    @After
    public void quit() throws Exception {
        for (SourcePhone source : sources) {
            source.quit();
        }
        Mct.getInstance().stopThreads();
    }


    /** The target, empty, with the service bound and the transfer screen's progress receiver. */
    private void startTarget() throws Exception {
        TransferPhone.registerProviders();
        service = TransferPhone.connect(context, new ArrayList<String>());
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                progress.add((AllTransferableCategories) intent.getBundleExtra("progress").getSerializable("tallies"));
            }
        }, new IntentFilter("com.minonia.p2p.TRANSFER_PROGRESS"));
    }

    private SourcePhone startSource(String excluded) throws Exception {
        SourcePhone source = SourcePhone.start(folder.newFolder(), excluded);
        sources.add(source);
        return source;
    }

    private SourcePhone startSource() throws Exception {
        return startSource("music.sync,document.sync,settings.sync,wifi");
    }

    /** Pairs with the source as the address and PIN entry screens do; fetches the inventory. */
    private void pairAndFetchInventory(SourcePhone source) throws Exception {
        int port = source.port();
        service.prepareTransfer("p2p", "127.0.0.1", port, false);
        service.sendRequest(4, "someText", "com.minonia.p2p.PIN_CREATED_ON_SERVER_INTENT");
        String pin = source.pin();

        service.getInventory(40000, null, 100000, true);
        assertFalse("no inventory without the PIN", service.isInventoryComplete());
        service.setEncryptionKey(pin);
        service.getInventory(40000, null, 100000, true);
        assertTrue(service.isInventoryComplete());
    }

    /** Picks the categories as the inventory screen does (messages are sms, mms and attachments). */
    private void select() {
        for (String category : new String[] {"contacts.sync", "sms.sync", "mms.sync", "mms.sync.attachments",
                "calllogs.sync", "photos.sync"}) {
            Mct.getInstance().setCategorySelected(category, true, 0);
        }
        Mct.getInstance().setCategorySelected("videos.sync", false, 0);
    }


    @Test(timeout = 240000)
    public void pairedTargetRestoresTheSourcesContent() throws Exception {
        SourcePhone source = startSource("music.sync,document.sync");
        startTarget();
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        Uri bells = TransferPhone.ringtone(context, "Bells");
        pairAndFetchInventory(source);
        select();
        // the settings, with their sound and wallpaper parts, as the launcher picks them
        for (String category : new String[] {"settings.sync", "wifi", "wallpapers"}) {
            Mct.getInstance().setCategorySelected(category, true, 0);
        }
        File storage = folder.newFolder("storage");
        service.startTransfer(storage.getPath(), "com.minonia.p2p.TRANSFER_PROGRESS", "com.minonia.p2p.CANCEL_RESTORE",
                5120, true, true);

        TransferPhone.await("the transfer completes", () -> !progress.isEmpty() && progress.get(progress.size() - 1).isComplete());
        TransferPhone.await("the restore ends", () -> !service.isTransferRunning());
        service.sendUserFinished();
        source.await("screen com.minonia.p2p.ACTION_SERVER_END_ACTIVITY");

        // (the last progress may come after "complete", which the source then leaves unshown)
        assertTrue(source.events().toString(), source.events().contains("progress photos.sync 1/2"));
        assertEquals(SourcePhone.CONTACT_DATA,
                TransferPhone.rows(context, "content://com.android.contacts/data", "_id", "data1"));
        assertEquals(List.of("+15550001|hello Ada", "+15550002|hello Alan"), TransferPhone.rows(context, "content://sms", "_id", "address", "body"));
        assertEquals(List.of("+15550001|60", "+15550002|120"), TransferPhone.rows(context, "content://call_log/calls", "_id", "number", "duration"));
        for (String photo : SourcePhone.PHOTOS) {
            assertArrayEquals(photo, SourcePhone.content(photo), FileUtils.readFileToByteArray(new File(storage, photo)));
        }
        assertFalse("deselected", new File(storage, "party.mp4").exists());
        assertEquals(60000, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(bells.toString(), Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE));
    }

    /**
     * Starts the transfer into a new folder where the photo downloaded first is a pipe; returns
     * the pipe, opened once the download writes to it (the transfer then waits for it to be
     * read), and puts the place of the other photo into otherPhoto[0].
     */
    private FileInputStream transferUntilAPhotoIsUnderWay(File[] otherPhoto) throws Exception {
        select();
        // the last photo of the inventory is the first to download
        List<Item> photos = Mct.getInstance().getItemsByCategory().get("photos.sync");
        File storage = folder.newFolder();
        File pipe = new File(storage, new File(photos.get(1).getPath()).getName());
        otherPhoto[0] = new File(storage, new File(photos.get(0).getPath()).getName());
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        service.startTransfer(storage.getPath(), "com.minonia.p2p.TRANSFER_PROGRESS", "com.minonia.p2p.CANCEL_RESTORE",
                5120, true, true);
        return new FileInputStream(pipe);
    }

    @Test(timeout = 240000)
    public void cancellingOnEitherSideStopsBoth() throws Exception {
        SourcePhone first = startSource();
        SourcePhone second = startSource();
        startTarget();
        File[] otherPhoto = new File[1];

        // the target's user stops the transfer (from a thread of the transfer screen)
        pairAndFetchInventory(first);
        FileInputStream underWay = transferUntilAPhotoIsUnderWay(otherPhoto);
        Thread stop = new Thread(() -> {
            try {
                service.cancelTransfer();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        stop.start();
        first.await("screen com.minonia.p2p.ACTION_SERVER_CANCELLED_ACTIVITY");
        IOUtils.toByteArray(underWay);
        underWay.close();
        stop.join(60000);
        assertFalse(stop.isAlive() || service.isTransferRunning());
        assertFalse(otherPhoto[0].exists());

        // the source's user stops the transfer
        pairAndFetchInventory(second);
        underWay = transferUntilAPhotoIsUnderWay(otherPhoto);
        second.command("stop-server");
        second.await("server stopped");
        IOUtils.toByteArray(underWay);
        underWay.close();
        TransferPhone.await("the target's transfer ends", () -> !service.isTransferRunning());
        assertFalse(otherPhoto[0].exists());
        assertEquals(1, Mct.getInstance().getFailedItemsCount());
    }
}
