package com.bridato.syncdrive.android.ui.p2p.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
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

import java.util.ArrayList;
import java.util.List;

/**
 * The receiving phone's pairing screens with a source phone (SourcePhone, a run of its own) on
 * 127.0.0.1: the scanned QR code and the typed address and PIN lead to the inventory screen, which
 * fills in with the source's content; a wrong PIN, an empty address and a source that went away
 * get the screens' warnings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SyncDriveApplication.class)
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

    @Test(timeout = 240000)
    public void scanningTheSourcesCodeOpensItsInventory() throws Exception {
        source = SourcePhone.start(folder.newFolder());
        String code = new QRCode(QRCode.Os.android, "127.0.0.1", source.port(), "SourceWifi", "key", "phone").toString();
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap picture = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                picture.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        QRCamera.show(picture);

        Robolectric.buildActivity(MCTQRCodeScanning.class).setup();

        Intent inventory = awaitScreen(ClientInventorySelectionActivity.class);
        assertEquals("127.0.0.1", inventory.getStringExtra("SOURCE_PARAMETER_QRCODE_IP_OBJ"));
    }

    @Test(timeout = 240000)
    public void theSourcesAddressAndPinOpenItsInventory() throws Exception {
        source = SourcePhone.start(folder.newFolder());
        pairWithPin("");
        ClientInventorySelectionActivity inventory = Robolectric.buildActivity(ClientInventorySelectionActivity.class,
                awaitScreen(ClientInventorySelectionActivity.class)).setup().get();

        // the list fills in with the source's content, then the full selection screen takes over
        awaitScreen(ClientContentTransferActivity.class);
        ListView list = inventory.findViewById(R.id.D);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MctSelection row = (MctSelection) list.getAdapter().getItem(i);
            if (row.getCount() > 0) {
                rows.add(row.getKey() + " " + row.getCount());
            }
        }
        assertEquals(List.of("contacts.sync 2", "messages.sync 2", "calllogs.sync 2", "photos.sync 2", "videos.sync 1"), rows);
    }

    @Test(timeout = 240000)
    public void aWrongPinIsRefused() throws Exception {
        source = SourcePhone.start(folder.newFolder());
        pairWithPin("9");
        assertEquals(context.getString(R.string.pin_entry_failed),
                awaitScreen(WarningActivity.class).getStringExtra("BODY_FULL"));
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
}
