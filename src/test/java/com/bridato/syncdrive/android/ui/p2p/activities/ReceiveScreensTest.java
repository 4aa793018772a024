package com.bridato.syncdrive.android.ui.p2p.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.provider.Telephony;

import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackActivity;
import com.bridato.syncdrive.android.ui.gui.activities.SetDefaultMessagingAppQuestionActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.minonia.mct.android.ui.launcher.LauncherIntentService;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.controls.QRCamera;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.p2p.utilities.QRCode;
import com.minonia.testing.SourcePhone;
import com.minonia.testing.TransferPhone;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The receiving phone's pairing screens with a source phone (SourcePhone, a run of its own) on
 * 127.0.0.1: the scanned QR code and the typed address and PIN lead to the inventory screen, which
 * fills in with the source's content; a wrong PIN, an empty address and a source that went away
 * get the screens' warnings.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveScreensTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    private SourcePhone source;

    /** The target as the launcher service leaves it: the SDK and the bound transfer service. */
    @Before
    public void startTarget() throws Exception {
        TransferPhone.registerProviders();
        LauncherIntentService.transferServiceInterface = TransferPhone.connect(context, new ArrayList<String>());
        LauncherIntentService.mobileContentTransfer = Mct.getInstance();
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        // the phone is on Wi-Fi, with its router's address
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    @After
    public void quit() throws Exception {
        if (source != null) {
            source.quit();
        }
        Mct.getInstance().stopThreads();
        MctContentRetrievingAbstractActivity.qrCode = null; // the next test's source has its own OS
    }

    /** The next screen started, waiting for it while the main looper runs; it must be of the class. */
    private Intent awaitScreen(Class<?> screen) throws Exception {
        Intent started = null;
        for (long end = System.currentTimeMillis() + 60000; started == null; Thread.sleep(20)) {
            assertTrue("a screen starts", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(context).getNextStartedActivity();
        }
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    /** The address entry screen with the address typed in. */
    private ClientIpAndPortEntryActivity typeAddress(String ip, String port) {
        ClientIpAndPortEntryActivity entry = Robolectric.buildActivity(ClientIpAndPortEntryActivity.class).setup().get();
        ((EditText) entry.findViewById(R.id.ag)).setText(ip);
        ((EditText) entry.findViewById(R.id.aH)).setText(port);
        return entry;
    }

    /** Connects to the source from the address screen and types the PIN into the PIN screen. */
    private void pairWithPin(String prefix) throws Exception {
        typeAddress("127.0.0.1", String.valueOf(source.port())).findViewById(R.id.av).performClick();
        Intent pinScreen = awaitScreen(ClientPinEntryActivity.class);
        EditText pin = Robolectric.buildActivity(ClientPinEntryActivity.class, pinScreen).setup().get()
                .findViewById(R.id.pin_entry_field);
        pin.setText(prefix + source.pin());
        pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Receive on the intro screen, with its permissions granted, opens one next screen. */
    @Test(timeout = 120000)
    public void receiveOnTheIntroScreenOpensOneScreen() throws Exception {
        shadowOf(context).grantPermissions(PermissionConstant.RECEIVE_PERMISSIONS);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ClientContentTransferIntro intro = Robolectric.buildActivity(ClientContentTransferIntro.class).setup().get();

        intro.findViewById(R.id.start_sender_button).performClick();

        awaitScreen(MCTQRCodeScanning.class);
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test(timeout = 240000)
    public void scanningTheSourcesCodeOpensItsInventory() throws Exception {
        source = SourcePhone.start(folder.newFolder());
        String code = new QRCode(QRCode.Os.android, "127.0.0.1", source.port(), "SourceWifi", "key", "phone", "Pixel").toString();
        QRCamera.show(picture(code));

        Robolectric.buildActivity(MCTQRCodeScanning.class).setup();

        Intent inventory = awaitScreen(ClientInventorySelectionActivity.class);
        assertEquals("127.0.0.1", inventory.getStringExtra("SOURCE_PARAMETER_QRCODE_IP_OBJ"));
    }

    /** A QR code of the text, as the camera sees it. */
    private static Bitmap picture(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap picture = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                picture.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return picture;
    }

    /** A scanned text that is no pairing code starts no connection. */
    @Test
    public void aCodeThatIsNoPairingCodeIsNotFollowed() throws Exception {
        QRCamera.show(picture("hello"));
        try {
            Robolectric.buildActivity(MCTQRCodeScanning.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            QRCamera.show(null);
        }

        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(connecting == null || !connecting.isShowing());
    }

    /** On a first start the screen waits for the camera permission, then sets itself up. */
    @Test
    public void theScanScreenWaitsForTheCameraPermission() {
        shadowOf(context).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<MCTQRCodeScanning> screen = Robolectric.buildActivity(MCTQRCodeScanning.class).setup();
        assertFalse(screen.get().isFinishing());

        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        screen.get().onRequestPermissionsResult(12, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.get().findViewById(R.id.enter_ip_button).hasOnClickListeners());
    }

    @Test(timeout = 240000)
    public void theSourcesAddressAndPinOpenItsInventory() throws Exception {
        // a source that scans its settings too, whose parts "wifi" and "wallpapers" its inventory lists
        source = SourcePhone.start(folder.newFolder(), "music.sync,document.sync");
        pairWithPin("");
        ClientInventorySelectionActivity inventory = Robolectric.buildActivity(ClientInventorySelectionActivity.class,
                awaitScreen(ClientInventorySelectionActivity.class)).setup().get();

        // the list fills in with the source's content, then the full selection screen takes over;
        // both list, with their titles, the categories an Android source's QR code would allow (the
        // settings, not "wifi" and "wallpapers")
        Intent choice = awaitScreen(ClientContentTransferActivity.class);
        List<String> rows = List.of("contacts.sync 2", "messages.sync 2", "calllogs.sync 2", "photos.sync 2", "videos.sync 1",
                "settings.sync 2");
        assertEquals(rows, rows(inventory));
        assertEquals(rows, rows(Robolectric.buildActivity(ClientContentTransferActivity.class, choice).setup().get()));
    }

    /** The selection screen's categories that hold items, and that each row has a title. */
    private static List<String> rows(Activity screen) {
        ListView list = screen.findViewById(R.id.D);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MctSelection row = (MctSelection) list.getAdapter().getItem(i);
            assertFalse(row.getKey(), row.getName().startsWith("INVALID_KEY"));
            if (row.getCount() > 0) {
                rows.add(row.getKey() + " " + row.getCount());
            }
        }
        return rows;
    }

    @Test(timeout = 240000)
    public void aWrongPinIsRefused() throws Exception {
        source = SourcePhone.start(folder.newFolder());
        pairWithPin("9");
        assertEquals(context.getString(R.string.pin_entry_failed),
                awaitScreen(WarningActivity.class).getStringExtra("BODY_FULL"));
        // and no inventory screen opens
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void anEmptyAddressCantConnect() {
        ClientIpAndPortEntryActivity entry = typeAddress("", "9999");
        EditText ip = entry.findViewById(R.id.ag);
        ip.requestFocus();
        entry.findViewById(R.id.aH).requestFocus();
        assertFalse(entry.findViewById(R.id.av).isEnabled());
        assertEquals(context.getString(R.string.bT), String.valueOf(ip.getError()));
    }

    @Test(timeout = 240000)
    public void aSourceThatWentAwayGetsAWarning() throws Exception {
        source = SourcePhone.start(folder.newFolder());
        String port = String.valueOf(source.port());
        source.quit();
        typeAddress("127.0.0.1", port).findViewById(R.id.av).performClick();
        assertEquals(context.getString(R.string.aY), awaitScreen(WarningActivity.class).getStringExtra("TITLE_FULL"));
    }

    /** A phone that refuses an ordinary app the SMS-writing app-op, so it must become the SMS app. */
    @Implements(AppOpsManager.class)
    public static class RefusingAppOps extends ShadowAppOpsManager {
        @Implementation
        @Override
        public void setMode(int op, int uid, String packageName, int mode) {
            throw new SecurityException("no UPDATE_APP_OPS_STATS");
        }
    }

    /**
     * After the inventory: the user's choice is transferred and restored (contacts with every number
     * and email, messages), through summary and feedback to exit.
     */
    @Test(timeout = 400000)
    @Config(shadows = RefusingAppOps.class)
    public void theChosenContentArrivesAndTheScreensEndOnExit() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        source = SourcePhone.start(folder.newFolder());
        pairWithPin("");
        Robolectric.buildActivity(ClientInventorySelectionActivity.class, awaitScreen(ClientInventorySelectionActivity.class)).setup();
        ClientContentTransferActivity choice = Robolectric.buildActivity(ClientContentTransferActivity.class,
                awaitScreen(ClientContentTransferActivity.class)).setup().get();

        // the user unticks the photos and picks the last time span
        ListView list = choice.findViewById(R.id.D);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("photos.sync".equals(((MctSelection) list.getAdapter().getItem(i)).getKey())) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.selection_checkbox).performClick();
            }
        }
        Spinner span = choice.findViewById(R.id.a);
        span.setSelection(span.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        choice.findViewById(R.id.bg).performClick();

        // asked to become the SMS app, the user agrees and the system makes it so
        Intent question = awaitScreen(SetDefaultMessagingAppQuestionActivity.class);
        ActivityController<SetDefaultMessagingAppQuestionActivity> ask =
                Robolectric.buildActivity(SetDefaultMessagingAppQuestionActivity.class, question).setup();
        ask.get().findViewById(R.id.bp).performClick();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, shadowOf(context).getNextStartedActivity().getAction());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        ask.pause().resume();
        shadowOf(choice).receiveResult(question, shadowOf(ask.get()).getResultCode(), null);

        Robolectric.buildActivity(ClientInProgressActivity.class, awaitScreen(ClientInProgressActivity.class)).setup();
        Intent summaryScreen = awaitScreen(ClientTransferSummaryActivity.class);
        // the restore may end before the summary shows: it still counts the messages as restored
        TransferPhone.await("the restore ends", () -> !LauncherIntentService.transferServiceInterface.isTransferRunning());
        ClientTransferSummaryActivity summary = Robolectric.buildActivity(ClientTransferSummaryActivity.class, summaryScreen).setup().get();
        assertEquals(context.getString(R.string.transfer_complete), ((TextView) summary.findViewById(R.id.summary_text)).getText().toString());
        assertTrue(summary.findViewById(R.id.summary_next_button).isEnabled());
        assertEquals(List.of("+15550001|hello Ada", "+15550002|hello Alan"),
                TransferPhone.rows(context, "content://sms", "_id", "address", "body"));
        assertEquals(SourcePhone.CONTACT_DATA, TransferPhone.rows(context, "content://com.android.contacts/data", "_id", "data1"));
        // the source sends the videos and not the unticked photos (its last report of a category
        // may not come before the end)
        source.await("progress videos.sync 0/1");
        assertFalse(source.events().stream().anyMatch(event -> event.contains("photos")));
        assertArrayEquals(SourcePhone.content("party.mp4"), FileUtils.readFileToByteArray(new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Mobile Content Transfer/party.mp4")));
        summary.findViewById(R.id.summary_next_button).performClick();
        // the user skips the feedback question
        Robolectric.buildActivity(InAppFeedbackActivity.class, awaitScreen(InAppFeedbackActivity.class)).setup().get()
                .onBackPressed();
        Robolectric.buildActivity(ClientExitActivity.class, awaitScreen(ClientExitActivity.class)).setup();
    }
}
