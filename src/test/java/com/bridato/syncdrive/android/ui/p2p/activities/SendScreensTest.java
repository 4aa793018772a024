/*
 * Starts the app at its launcher screen, walks it to the landing screen, then drives Send through
 * the permission screen and the scan to the QR screen. It decodes that screen's image back into a
 * QRCode. The decoded port and source key let tests call this phone's HTTP server directly and let
 * a TestPeers target post statuses. openAction resolves the action each status starts to a screen
 * through the manifest. The landing screen, QR screen and code are fields shared by setup, helpers
 * and tests, so sendUntilTheQrCode must run before call() or any target.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningResultActivity;
import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.bridato.syncdrive.android.ui.permission.PermissionActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.minonia.mct.sdk.Mct;
import com.minonia.p2p.Client;
import com.minonia.p2p.callbacks.IMessageCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.utilities.QRCode;
import com.minonia.testing.AndroidServices;
import com.minonia.testing.FakeMediaScanner;
import com.minonia.testing.FakeWallpaperManager;
import com.minonia.testing.TestPeers;
import com.minonia.testing.TestPhone;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The sending phone's screens, from the landing screen's Send to the end, with a target played by
 * a p2p Client on 127.0.0.1 (this phone's Wi-Fi address here).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AndroidServices.class, FakeMediaScanner.class, FakeWallpaperManager.class})
public class SendScreensTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application context;
    private WifiManager wifi;
    private MobileContentTransferIntro landing;
    private QRCodeGenerator qrScreen;
    private QRCode code;

    @Before
    public void startTheApp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each test fills the phone from a fresh temporary folder, which the rule deletes after
        // the test.
        TestPhone.fill(context, folder.newFolder());
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        // a phone on Wi-Fi has its network's DHCP answer (the launcher's start reads the gateway)
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        shadowOf(wifi).setDhcpInfo(dhcp);

        // The app starts at its launcher screen and goes on to the landing screen.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // The first launcher activity the manifest lists; setClassName turns the implicit launch
        // into an explicit intent for open.
        Intent next = launch.setClassName(context, context.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name);
        Activity screen = null;
        // Each pass opens a screen and waits up to 30 seconds for the one it starts. The assert
        // fails the test when a screen other than the landing one starts nothing.
        while (!(screen instanceof MobileContentTransferIntro)) {
            screen = open(next);
            next = AndroidServices.waitForNextScreen(screen, 30000);
            assertTrue("the app reaches the landing screen", next != null || screen instanceof MobileContentTransferIntro);
        }
        landing = (MobileContentTransferIntro) screen;
    }

    /** Taps Send, grants the permissions it asks for, and waits for the scan to open the next screen. */
    private Intent send() throws Exception {
        landing.findViewById(R.id.send_button).performClick();
        // The permission screen is started for a result; the plain getNextStartedActivity on the
        // next line also takes it from the started queue, so the wait below sees only the screen
        // the scan starts.
        Intent permissions = shadowOf(landing).getNextStartedActivityForResult().intent;
        shadowOf(landing).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), permissions.getComponent().getClassName());
        // Permissions are granted before the OK result is delivered, since that result is what
        // starts the scan, as the progress-dialog assert checks.
        shadowOf(context).grantPermissions(PermissionConstant.CONTENT_TRANSFER_PERMISSIONS);
        shadowOf(landing).receiveResult(permissions, Activity.RESULT_OK, null);
        assertTrue("the scan shows its progress", landing.progressDialog != null && landing.progressDialog.isShowing());
        // Null if the scan starts no screen within 60 seconds, which open then rejects.
        return AndroidServices.waitForNextScreen(landing, 60000);
    }

    /** Sends, and reads the QR screen's code as a target's camera does. */
    private void sendUntilTheQrCode() throws Exception {
        qrScreen = (QRCodeGenerator) open(send());
        // NATIVE graphics mode gives the bitmap real pixels, so the decode below reads what the
        // screen drew.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qrScreen.findViewById(R.id.qr_code_image)).getDrawable()).getBitmap();
        // One ARGB int per pixel, row by row, the layout RGBLuminanceSource takes.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // the screen's image is the whole code and nothing else (without the hint, some codes aren't found)
        code = new QRCode(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
    }

    @After
    public void stopServer() throws Exception {
        // The server is stopped through the landing screen's service. Stopping the SDK's threads
        // and resetting its transfer state lets the next test's send start from nothing.
        landing.remoteService.stopServer();
        Mct.getInstance().stopThreads();
        Mct.getInstance().resetTransferState();
    }

    @Test
    public void theQrCodeTheAddressAndThePinLeadATargetToThisSource() throws Exception {
        sendUntilTheQrCode();
        assertEquals("127.0.0.1", code.getIp());
        assertEquals(qrScreen.remoteService.getServerPort(), code.getPort());
        assertEquals("home", code.getSsid());
        // call() always sends id=test in the query, so the proof must be built with that same id.
        // Answers are only compared with 401, so any other status counts as accepted.
        assertNotEquals("the server takes the proof of the code's key", 401,
                call("/items", Client.proof(code.getSourceKey(), "/items", Collections.singletonMap("id", "test"))));
        assertEquals("and no other", 401, call("/items", "other"));
        // The raw key in the header is refused too, so only a proof derived from it opens the
        // server.
        assertEquals("nor the key itself", 401, call("/items", code.getSourceKey()));

        qrScreen.findViewById(R.id.manual_entry_button).performClick();
        Activity manual = open(shadowOf(qrScreen).getNextStartedActivity());
        assertEquals(code.getIp(), text(manual, R.id.ip_address_or_ssid));
        assertEquals(String.valueOf(code.getPort()), text(manual, R.id.port_or_passphrase));

        // A target that typed the address asks for a PIN, which the PIN screen shows and pairs with.
        call("/pin", null);
        Activity pinScreen = open(AndroidServices.waitForNextScreen(qrScreen, 10000));
        String pin = text(pinScreen, R.id.pin_code_text);
        // The shown PIN has four characters and stands in for the code's source key when building
        // a proof.
        assertEquals(4, pin.length());
        assertNotEquals(401, call("/items", Client.proof(pin, "/items", Collections.singletonMap("id", "test"))));
    }

    @Test
    public void theTargetsTransferShowsItsProgressThenTheEndScreen() throws Exception {
        sendUntilTheQrCode();
        // The target uses the port and source key read from the QR code; each send below blocks
        // until the server answers.
        Client target = TestPeers.prepareTarget(code.getPort(), code.getSourceKey());
        send(target, new Status(Status.Statuses.started));
        Activity progress = openAction("com.minonia.p2p.ACTION_SERVER_TRANSFERRING_ACTIVITY");
        assertTrue(progress instanceof ContentTransferServerTransferActivity);

        ItemCategory contacts = new ItemCategory("contacts.sync", 2, 2, 0, 300L, 300L);
        send(target, new Status("progress", new ItemCategory[] {contacts}, "contacts.sync", 0));
        // Polls up to 100 times, 100 ms apart with the looper idled each time (about 10 seconds),
        // until v2 shows; the assert after it reports a timeout.
        for (int i = 0; i < 100 && progress.findViewById(R.id.v2).getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals("the transfer shows complete", View.VISIBLE, progress.findViewById(R.id.v2).getVisibility());
        progress.findViewById(R.id.btnNext).performClick();
        Activity end = open(AndroidServices.waitForNextScreen(progress, 10000));
        assertTrue(end instanceof ContentTransferServerEnd);
        assertEquals(context.getString(R.string.transfer_end_complete), text(end, R.id.end_message_text));

        // The target finishes too: this phone shows it, and goes on (a crashed app starts over here).
        send(target, new Status(Status.Statuses.userFinished));
        Activity stopped = openAction("com.minonia.p2p.ACTION_SERVER_END_ACTIVITY");
        assertTrue(stopped instanceof ServerTransferStoppedActivity);
        assertFalse("the app is not restarted", stopped.isFinishing());
    }

    @Test
    public void aTargetThatStopsLeadsToTheStoppedScreen() throws Exception {
        sendUntilTheQrCode();
        Client target = TestPeers.prepareTarget(code.getPort(), code.getSourceKey());
        send(target, new Status(Status.Statuses.started));
        Activity progress = openAction("com.minonia.p2p.ACTION_SERVER_TRANSFERRING_ACTIVITY");
        ItemCategory photos = new ItemCategory("photos.sync", 2, 1, 0, 600L, 300L);
        send(target, new Status("progress", new ItemCategory[] {photos}, "photos.sync", 0));

        send(target, new Status(Status.Statuses.cancelled));
        Activity stopped = openAction("com.minonia.p2p.ACTION_SERVER_CANCELLED_ACTIVITY");
        assertTrue(stopped instanceof ServerTransferStoppedActivity);
        assertEquals(context.getString(R.string.transfer_stopped_title), text(stopped, R.id.dialog_title));
        // The progress screen hears of it: it shows the transfer ended and warns about the link.
        Intent warning = AndroidServices.waitForNextScreen(progress, 10000);
        assertEquals(WarningResultActivity.class.getName(), warning.getComponent().getClassName());
        open(warning);
        // The warning screen shows its title and text in an AlertDialog, read here through the
        // latest dialog's shadow.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.alert_title_wifidirect), shadowOf(shown).getTitle());
        assertEquals(context.getString(R.string.alert_desc_wifidirect), shadowOf(shown).getMessage());
        // A stopped transfer also leaves the progress screen on its v2 view.
        assertEquals(View.VISIBLE, progress.findViewById(R.id.v2).getVisibility());
        // The target then finishes, which ends the source's session: the service outlives this
        // test's app, and the next test's transfer starts from none.
        send(target, new Status(Status.Statuses.userFinished));
    }

    @Test
    public void withWifiOffSendAsksToTurnItOnThenShowsTheQrCode() throws Exception {
        // With Wi-Fi off before Send, the scan opens the Wi-Fi options screen instead of the QR
        // screen.
        wifi.setWifiEnabled(false);
        Activity options = open(send());
        assertTrue(options instanceof MctWiFiOptionsActivity);
        assertEquals(context.getString(R.string.wifi_options_off), text(options, R.id.wifi_status_text));
        assertFalse(options.findViewById(R.id.next_button).isEnabled());

        options.findViewById(R.id.wifi_on_button).performClick();
        assertTrue(wifi.isWifiEnabled());
        // The screen learns of the change from the network-state broadcast, which is delivered
        // when the looper idles; Next is clicked only after that.
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        options.findViewById(R.id.next_button).performClick();
        assertTrue(open(shadowOf(options).getNextStartedActivity()) instanceof QRCodeGenerator);
    }

    /**
     * Opens the screen of the action the transfer service started on the target's status (the
     * service's own start is TransferServiceTest's; here the action reaches the screen the
     * manifest gives it).
     */
    private Activity openAction(String action) throws Exception {
        // Drains the landing screen's queue, so a leftover start cannot be taken by a later
        // waitForNextScreen on it.
        while (shadowOf(landing).getNextStartedActivity() != null) {
            // the service's start of the action, which a later test's app may not see
        }
        return open(new Intent(action));
    }

    /** Opens the screen the intent names, an implicit one as the manifest resolves it. */
    private Activity open(Intent intent) throws Exception {
        assertNotNull("a screen opens", intent);
        // resolveActivity returns null when no activity matches, so an unknown action fails here
        // with an exception.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // setup() runs the lifecycle through resume and makes the screen visible, so its views are
        // ready for the caller.
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The HTTP answer of this phone's server to a call with the key. */
    private int call(String path, String key) throws Exception {
        // Every query carries id=test, matching the id the proofs are built with. A null key sends
        // no key header, as the /pin call does.
        HttpURLConnection connection = (HttpURLConnection) new URL("http", "127.0.0.1", code.getPort(), path + "?id=test")
                .openConnection();
        if (key != null) {
            connection.setRequestProperty("key", key);
        }
        // getResponseCode sends the request and returns statuses such as 401 without throwing.
        int answer = connection.getResponseCode();
        connection.disconnect();
        return answer;
    }

    /** The target reports its transfer's status to this phone. */
    private static void send(Client target, Status status) throws Exception {
        // Any of the three callbacks counts down, so send waits for an answer, not a success; it
        // fails only when nothing answers within 10 seconds.
        final CountDownLatch answered = new CountDownLatch(1);
        target.sendStatus(status, 10000, new IMessageCallback() {
            @Override
            public void success() {
                answered.countDown();
            }

            @Override
            public void error(P2PException e) {
                answered.countDown();
            }

            @Override
            public void unauthorized() {
                answered.countDown();
            }
        });
        assertTrue(answered.await(10, TimeUnit.SECONDS));
    }
}
