package com.minonia.mct.sdk.otg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.minonia.dc.DataCollectionWrapper;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.datacollector.MergedCollection;
import com.minonia.testing.SourcePhone;
import com.minonia.testing.TransferPhone;
import com.minonia.testing.UsbSource;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A target phone (this run) with a source phone (SourcePhone, a run of its own) on the OTG cable:
 * the target pairs with the source's responder, scans the source's storage, transfers and
 * restores what it lists, the source's screens follow the target's actions, and the source's
 * data collection reaches the target's to be merged.
 */
@RunWith(RobolectricTestRunner.class)
public class OTGTransferTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    private SourcePhone source;

    @After
    public void quit() throws Exception {
        if (source != null) {
            source.quit();
        }
        Mct.getInstance().stopThreads();
        OTGManager.getInstance().release();
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 120000; !condition.call(); Thread.sleep(20)) {
            assertTrue(what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<String> rows(String uri, String... columns) {
        List<String> rows = new ArrayList<String>();
        Cursor c = context.getContentResolver().query(Uri.parse(uri), columns, null, null, "_id");
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                row.append(i > 0 ? "|" : "").append(c.getString(i));
            }
            rows.add(row.toString());
        }
        c.close();
        return rows;
    }

    @Test(timeout = 300000)
    public void targetTransfersAndRestoresWhatTheSourceLeavesOnItsStorage() throws Exception {
        File dir = folder.newFolder();
        // (the source phone has no ringtones, which the scan's sound settings read)
        source = SourcePhone.start(dir, "wifi");
        UsbSource.dropOtgManager();
        TransferPhone.registerProviders();
        TransferServiceRemoteInterface service = TransferPhone.connect(context, new ArrayList<String>());
        source.port();

        // the launcher pairs with the source's responder
        UsbSource.attach(context, new File(dir, "storage"));
        final OTGManager otg = OTGManager.getInstance();
        otg.onOtgModeChanged(OTGManager.findOtgDevice(context));
        assertTrue(otg.waitForResponderFolder());
        service.prepareTransfer("p2p", "", 0, false);
        // the content screen scans the device
        Mct.getInstance().disconnect();
        await("the scan ends", () -> !otg.scanInProgress && !otg.standardScanInProgress);
        source.await("screen com.minonia.p2p.otg.ACTION_SERVER_LINKED_ACTIVITY");
        // the screens take the source's data collection as the other half of their own
        DataCollectionWrapper collection = new DataCollectionWrapper();
        collection.getDataCollection().getDevice().put("model", "TargetPhone");
        collection.setRemoteCollection(new DataCollection(new JSONObject(otg.retrieveSourceDcStatus())));
        // the transfer screen
        otg.startTransfer();
        Mct.getInstance().stopThreads();
        source.await("screen com.minonia.p2p.otg.ACTION_SERVER_TRANSFERRING_ACTIVITY");
        File storage = folder.newFolder("storage");
        final boolean[] progress = {false};
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                progress[0] = true;
            }
        }, new IntentFilter("com.minonia.p2p.TRANSFER_PROGRESS"));
        service.startTransfer(storage.getPath(), "com.minonia.p2p.TRANSFER_PROGRESS", "com.minonia.p2p.CANCEL_RESTORE",
                5120, true, true);
        await("the transfer reports progress", () -> progress[0]);
        await("the restore ends", () -> !service.isTransferRunning());
        // the summary screen
        otg.stopTransfer();
        source.await("screen com.minonia.p2p.ACTION_SERVER_END_ACTIVITY");

        MergedCollection merged = new MergedCollection(collection.getDataCollection());
        merged.prepare();
        assertEquals("SourcePhone", merged.getSource().getDevice().get("model"));
        assertEquals("TargetPhone", merged.getTarget().getDevice().get("model"));
        assertEquals("t-1", merged.getTarget().get("transfer_id"));
        assertEquals(List.of("Ada Lovelace", "+15550001", "Alan Turing", "+15550002"),
                rows("content://com.android.contacts/data", "data1"));
        assertEquals(List.of("+15550001|hello Ada", "+15550002|hello Alan"), rows("content://sms", "address", "body"));
        for (String name : new String[] {"beach.jpg", "hills.jpg", "party.mp4"}) {
            assertArrayEquals(name, SourcePhone.content(name), FileUtils.readFileToByteArray(new File(storage, name)));
        }
    }
}
