package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.minonia.p2p.utilities.QRCode;

import java.util.UUID;

/**
 * The source's QR screen: starts this phone's server and shows the QR code a target scans (this
 * phone's address, the server's port, the Wi-Fi network and the key of the transfer). From here
 * the user opens the address to type in by hand; when a target asks for a PIN instead, the PIN
 * screen opens.
 */
public class QRCodeGenerator extends ContentTransferBaseActivity {

    private static final String TAG = "MCT_QRCodeSource";

    /** The network the QR code names; the Wi-Fi Direct form puts its group's name here. */
    String ssid;
    private String ipAddress;
    private int port;
    private String sourceKey;
    private BroadcastReceiver pinReceiver;

    @Override
    protected Object getLogContext() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_code_generator);
        setActionBarTitleRes(R.string.qr_code_title);

        findViewById(R.id.manual_entry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(createIntent(ServerIpAndPortDisplayActivity.class));
            }
        });

        // A target that types the address asks the server for a PIN, which the service broadcasts.
        pinReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent pinIntent = createIntent(ContentTransferServerPinActivity.class);
                pinIntent.putExtra("pin", intent.getStringExtra("pin"));
                startActivity(pinIntent);
            }
        };
        registerReceiver(pinReceiver, new IntentFilter("com.minonia.p2p.ACTION_SERVER_PIN_ACTIVITY"));

        onTransferReady();
    }

    /** Starts the server with a new key and shows the code. */
    @Override
    protected void onTransferReady() {
        if (remoteService == null) {
            mLog.error(TAG, "no transfer service");
            return;
        }
        try {
            if (!remoteService.startServer(0, false)) {
                mLog.error(TAG, "the server did not start");
                return;
            }
            port = remoteService.getServerPort();
            sourceKey = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            remoteService.setEncryptionKey(sourceKey);
        } catch (RemoteException e) {
            mLog.error(TAG, "ERROR startServer()", e);
            return;
        }
        ipAddress = mMobileContentTransferUtils.getIpAddress();
        setSsid(getCurrentSsid());
        initWifiDirect();
    }

    /** Plain Wi-Fi needs no group of its own; QRCodeGeneratorWifiDirect sets one up here. */
    protected void initWifiDirect() {
    }

    public String getSsid() {
        return ssid;
    }

    /** The network the target joins; the code is drawn again with it. */
    public void setSsid(String ssid) {
        this.ssid = ssid;
        generateQrCode(ssid);
    }

    /** Draws the QR code of this source on the network, and names the network under it. */
    final void generateQrCode(String ssid) {
        String text = new QRCode(QRCode.Os.android, ipAddress, port, ssid, sourceKey, Build.MODEL, Build.MODEL).toString();
        mLog.debug(TAG, "QR code: %s", text);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            ((ImageView) findViewById(R.id.qr_code_image)).setImageBitmap(bitmap);
        } catch (WriterException e) {
            mLog.error(TAG, "ERROR generateQrCode()", e);
        }
        ((TextView) findViewById(R.id.network_name_text)).setText(ssid);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(pinReceiver);
        super.onDestroy();
    }
}
