package com.minonia.mct.sdk.otg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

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
        TransferPhone.await("the scan ends", () -> !otg.scanInProgress && !otg.standardScanInProgress);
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
        TransferPhone.await("the transfer reports progress", () -> progress[0]);
        TransferPhone.await("the restore ends", () -> !service.isTransferRunning());
        // the summary screen
        otg.stopTransfer();
        source.await("screen com.minonia.p2p.ACTION_SERVER_END_ACTIVITY");

        MergedCollection merged = new MergedCollection(collection.getDataCollection());
        merged.prepare();
        assertEquals("SourcePhone", merged.getSource().getDevice().get("model"));
        assertEquals("TargetPhone", merged.getTarget().getDevice().get("model"));
        assertEquals("t-1", merged.getTarget().get("transfer_id"));
        assertEquals(SourcePhone.CONTACT_DATA,
                TransferPhone.rows(context, "content://com.android.contacts/data", "_id", "data1"));
        assertEquals(List.of("+15550001|hello Ada", "+15550002|hello Alan"), TransferPhone.rows(context, "content://sms", "_id", "address", "body"));
        for (String name : new String[] {"beach.jpg", "hills.jpg", "party.mp4"}) {
            assertArrayEquals(name, SourcePhone.content(name), FileUtils.readFileToByteArray(new File(storage, name)));
        }
    }
}
