/*
 * Runs three end-to-end scenarios with SourcePhone on the other end of the cable and
 * TransferPhone's helpers on this side. The first calls OTGManager and the transfer service
 * directly, the second clicks through the activities, and the third starts through
 * LauncherIntentService and sends broadcast commands. Each test starts the source in a temporary
 * folder, drops the OTG manager, registers the fake providers and attaches the source's storage
 * folder through UsbSource. source.await waits until the source shows a named screen, and
 * TransferPhone.await polls a condition. quit then resets the Mct and OTGManager instances and the
 * launcher state for the next test.
 */
package com.minonia.mct.sdk.otg;

import static com.minonia.testing.AndroidServices.openNextScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackActivity;
import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.bridato.syncdrive.android.ui.p2p.activities.ATTSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientContentTransferActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientExitActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientInProgressActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientInventorySelectionActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferSummaryActivity;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.mct.android.ui.launcher.LauncherIntentService;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.datacollector.MergedCollection;
import com.minonia.testing.AndroidServices;
import com.minonia.testing.FakeMediaScanner;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

/**
 * A target phone (this run) with a source phone (SourcePhone, a run of its own) on the OTG cable:
 * the target pairs with the source's responder, scans the source's storage, transfers and
 * restores what it lists, the source's screens follow the target's actions, and the source's
 * data collection reaches the target's to be merged; and the same through the new phone's screens,
 * from its launcher to its summary and exit; and a calling app's partial transfer over the cable.
 */
@RunWith(RobolectricTestRunner.class)
public class OTGTransferTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    private SourcePhone source;

    /**
     * Runs after every test, even a failed or timed-out one; source is null if starting it failed.
     * The source is quit first, then this side's threads, the OTG manager and the launcher state
     * are reset.
     */
    @After
    public void quit() throws Exception {
        if (source != null) {
            source.quit();
        }
        Mct.getInstance().stopThreads();
        OTGManager.getInstance().release();
        AndroidServices.dropLauncherState();
    }



    @Test(timeout = 300000)
    public void targetTransfersAndRestoresWhatTheSourceLeavesOnItsStorage() throws Exception {
        // The rule deletes this folder after the test; the source keeps its storage under it.
        File dir = folder.newFolder();
        // (the source phone has no ringtones, which the scan's sound settings read)
        source = SourcePhone.start(dir, "wifi");
        UsbSource.dropOtgManager();
        TransferPhone.registerProviders();
        TransferServiceRemoteInterface service = TransferPhone.connect(context, new ArrayList<String>());
        source.port();

        // the launcher pairs with the source's responder
        UsbSource.attach(context, new File(dir, "storage"));
        // waitForResponderFolder must report pairing before the transfer is prepared.
        final OTGManager otg = OTGManager.getInstance();
        otg.onOtgModeChanged(OTGManager.findOtgDevice(context));
        assertTrue(otg.waitForResponderFolder());
        service.prepareTransfer("p2p", "", 0, false);
        // the content screen scans the device
        Mct.getInstance().disconnect();
        // startScan is not called here. The test waits on the same two flags OTGManagerTest does,
        // then for the source to show its linked screen.
        TransferPhone.await("the scan ends", () -> !otg.scanInProgress && !otg.standardScanInProgress);
        source.await("screen com.minonia.p2p.otg.ACTION_SERVER_LINKED_ACTIVITY");
        // the screens take the source's data collection as the other half of their own
        DataCollectionWrapper collection = new DataCollectionWrapper();
        // The model is set on this side before the source's collection is attached, so the merge
        // below can tell the halves apart: SourcePhone from the source, TargetPhone here.
        collection.getDataCollection().getDevice().put("model", "TargetPhone");
        // retrieveSourceDcStatus returns the source's collection as JSON text, which is parsed and
        // set as the remote half.
        collection.setRemoteCollection(new DataCollection(new JSONObject(otg.retrieveSourceDcStatus())));
        // the transfer screen
        otg.startTransfer();
        Mct.getInstance().stopThreads();
        // The source follows the target's startTransfer to its transferring screen.
        source.await("screen com.minonia.p2p.otg.ACTION_SERVER_TRANSFERRING_ACTIVITY");
        // This folder is where the restore writes files; it is separate from the source's storage
        // under dir, and the file checks at the end read from it.
        File storage = folder.newFolder("storage");
        // A one-element array lets the anonymous receiver set the flag the await lambda reads.
        final boolean[] progress = {false};
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                progress[0] = true;
            }
        }, new IntentFilter("com.minonia.p2p.TRANSFER_PROGRESS"));
        // The progress action passed here is the one the receiver above listens on, so progress
        // broadcasts reach it.
        service.startTransfer(storage.getPath(), "com.minonia.p2p.TRANSFER_PROGRESS", "com.minonia.p2p.CANCEL_RESTORE",
                5120, true, true);
        // Progress is awaited before the end of the restore, so a restore that ends without a
        // progress broadcast still fails.
        TransferPhone.await("the transfer reports progress", () -> progress[0]);
        TransferPhone.await("the restore ends", () -> !service.isTransferRunning());
        // the summary screen
        otg.stopTransfer();
        // The source reaches its end screen only after stopTransfer.
        source.await("screen com.minonia.p2p.ACTION_SERVER_END_ACTIVITY");

        // The merge reads the wrapper's collection with the source's half attached. The target's
        // transfer_id comes out t-1, though it was never set on this side.
        MergedCollection merged = new MergedCollection(collection.getDataCollection());
        merged.prepare();
        assertEquals("SourcePhone", merged.getSource().getDevice().get("model"));
        assertEquals("TargetPhone", merged.getTarget().getDevice().get("model"));
        assertEquals("t-1", merged.getTarget().get("transfer_id"));
        // Rows come back ordered by _id, each row's columns joined with "|".
        assertEquals(SourcePhone.CONTACT_DATA,
                TransferPhone.rows(context, "content://com.android.contacts/data", "_id", "data1"));
        assertEquals(List.of("+15550001|hello Ada", "+15550002|hello Alan"), TransferPhone.rows(context, "content://sms", "_id", "address", "body"));
        for (String name : new String[] {"beach.jpg", "hills.jpg", "party.mp4"}) {
            // Each restored file must equal SourcePhone's bytes exactly.
            assertArrayEquals(name, SourcePhone.content(name), FileUtils.readFileToByteArray(new File(storage, name)));
        }
    }

    @Test(timeout = 300000)
    @Config(shadows = {AndroidServices.class, FakeMediaScanner.class})
    public void theNewPhonesScreensRunFromItsLauncherToItsSummaryAndExit() throws Exception {
        File dir = folder.newFolder();
        source = SourcePhone.start(dir, "wifi");
        UsbSource.dropOtgManager();
        AndroidServices.dropLauncherState();
        TransferPhone.registerProviders();
        // Both permission sets are granted and this app is made the default SMS package before the
        // splash screen starts. On Android only the default SMS app may write SMS.
        shadowOf(context).grantPermissions(PermissionConstant.CONTENT_TRANSFER_PERMISSIONS);
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        source.port();
        UsbSource.attach(context, new File(dir, "storage"));

        // The splash starts from the app's launch intent, as a launcher would; setup takes it
        // through create, start and resume.
        Activity splash = Robolectric.buildActivity(ATTSplashStartupActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
        // Each openNextScreen names the screen expected after the previous one. The clicks on
        // receive_button, bg and summary_next_button move the flow on from those screens.
        Activity landing = openNextScreen(splash, MobileContentTransferIntro.class);
        landing.findViewById(R.id.receive_button).performClick();
        Activity inventory = openNextScreen(landing, ClientInventorySelectionActivity.class);
        Activity choice = openNextScreen(inventory, ClientContentTransferActivity.class);
        choice.findViewById(R.id.bg).performClick();
        Activity progress = openNextScreen(choice, ClientInProgressActivity.class);
        Activity summary = openNextScreen(progress, ClientTransferSummaryActivity.class);
        summary.findViewById(R.id.summary_next_button).performClick();
        source.await("screen com.minonia.p2p.ACTION_SERVER_END_ACTIVITY");
        // the settings failed (the source has no Wi-Fi settings to restore): feedback is asked, and skipped
        openNextScreen(summary, InAppFeedbackActivity.class).onBackPressed();
        // Both follow-up screens are opened from the summary.
        openNextScreen(summary, ClientExitActivity.class).findViewById(R.id.exit_button).performClick();

        // Contacts are awaited rather than asserted, since their restore may still be running
        // after the exit click.
        TransferPhone.await("the contacts are restored",
                () -> TransferPhone.rows(context, "content://com.android.contacts/data", "_id", "data1").equals(SourcePhone.CONTACT_DATA));
        assertEquals(List.of("+15550001|hello Ada", "+15550002|hello Alan"),
                TransferPhone.rows(context, "content://sms", "_id", "address", "body"));
        // the photos land on shared storage, in the transfer's folder
        File received = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Mobile Content Transfer");
        // Only the photos are checked, in the shared Downloads folder rather than a folder of the
        // test's own.
        for (String name : SourcePhone.PHOTOS) {
            assertArrayEquals(name, SourcePhone.content(name), FileUtils.readFileToByteArray(new File(received, name)));
        }
    }

    /** A calling app's OTG start, then its partial transfer (command 10): just the picked categories come over, and 12 ends it. */
    @Test(timeout = 300000)
    @Config(shadows = {AndroidServices.class, FakeMediaScanner.class})
    public void aPartialTransferFromTheLauncherBringsThePickedCategoriesOverTheCable() throws Exception {
        File dir = folder.newFolder();
        // This folder is passed as DOWNLOAD_DIR. The end of the test checks that no photos reached
        // it.
        File downloads = folder.newFolder("downloads");
        source = SourcePhone.start(dir, "wifi");
        UsbSource.dropOtgManager();
        AndroidServices.dropLauncherState();
        TransferPhone.registerProviders();
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS, Manifest.permission.WRITE_CALL_LOG);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        // Robolectric reports the downloads folder as 1000 blocks, all free and available, so a
        // space check on it finds room.
        ShadowStatFs.registerStats(downloads, 1000, 1000, 1000);
        source.port();
        // The extras hide the UI and the category selection, make this side the p2p target, pick
        // all.sync and name downloads as the download folder. The OTG device extra carries what
        // UsbSource.attach returns.
        Intent start = new Intent(context, LauncherIntentService.class).putExtra("UI_MODE", "hide")
                .putExtra("TRANSFER_TYPE", "p2p").putExtra("TRANSFER_MODE", "target").putExtra("CATEGORY_SELECTION_MODE", "hide")
                .putExtra("CATEGORY_SELECTION", "all.sync").putExtra("DOWNLOAD_DIR", downloads.getPath())
                .putExtra("OTG_DEVICE_PARCEL", UsbSource.attach(context, new File(dir, "storage")));
        // The service is built and its onStartCommand called directly, with the intent
        // AndroidServices.delivered returns, flags 0 and start id 1.
        Robolectric.buildService(LauncherIntentService.class, start).create().get().onStartCommand(AndroidServices.delivered(start), 0, 1);
        // Scans every broadcast recorded so far for an MCT_EVENT_ID equal to the given status;
        // intents without that extra read as 0.
        IntPredicate sent = status -> shadowOf(context).getBroadcastIntents().stream().anyMatch(i -> i.getIntExtra("MCT_EVENT_ID", 0) == status);
        // Event 23 must be broadcast before command 10 is sent.
        TransferPhone.await("the inventory arrives", () -> sent.test(23));
        // The partial list is name:flag pairs separated by ";". Contacts and messages are 1, the
        // rest 0; the assertions below expect the 1 entries restored and the 0 entries absent.
        context.sendBroadcast(new Intent("com.minonia.mct.transferCommand").putExtra("COMMAND_ID", 10)
                .putExtra("PARTIAL_TRANSFER_EXTRA", "contacts.sync:1;messages.sync:1;photos.sync:0;settings.sync:0;calllogs.sync:0"));
        TransferPhone.await("the transfer completes", () -> sent.test(12));
        TransferPhone.await("the contacts are restored",
                () -> TransferPhone.rows(context, "content://com.android.contacts/data", "_id", "data1").equals(SourcePhone.CONTACT_DATA));
        assertEquals(List.of("+15550001|hello Ada", "+15550002|hello Alan"), TransferPhone.rows(context, "content://sms", "_id", "address", "body"));
        assertEquals(List.of(), TransferPhone.rows(context, "content://call_log/calls", "_id", "number"));
        // Exactly one broadcast carries LAUNCHER_DC_EVENT_ID 2, so the launcher start followed by
        // command 10 counts as one transfer start.
        assertEquals("one transfer start", 1, shadowOf(context).getBroadcastIntents().stream()
                .filter(i -> i.getIntExtra("LAUNCHER_DC_EVENT_ID", 0) == 2).count());
        for (String name : SourcePhone.PHOTOS) {
            // photos.sync:0 keeps every photo out of downloads.
            assertFalse(name, new File(downloads, name).exists());
        }
    }
}
