/*
 * Scans a QR code with the camera and uses the decoded source address, port and SSID to reach the
 * sending device. setupScanner builds the preview once camera permission is granted, and each
 * decoded text goes through handleQRDataText into the qrCode field and then
 * resumeContentRetrieval. If the code's SSID matches the phone's network, source info is fetched
 * and content is downloaded directly. When Wi-Fi Direct is enabled and the link is slow, a timer
 * falls back to the same direct download. Otherwise the source is pinged, and if it cannot be
 * reached, an access point is auto-connected, Wi-Fi options open, or an error or retry dialog
 * appears. A scan countdown bounds waiting, and its timeout opens a warning screen whose result
 * restarts the countdown and preview.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.permission.PermissionRequest.Builder;
import com.bridato.syncdrive.android.model.util.AsyncTaskWrapper;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.model.util.SsidGetter;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningResultActivity;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiDirectUtils;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiHotSpotManager;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.controls.QRSurfaceView;
import com.minonia.mct.sdk.net.wifi.AccessPoint;
import com.minonia.p2p.utilities.QRCode;

import java.io.EOFException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class MCTQRCodeScanning extends MctContentRetrievingAbstractActivity implements View.OnClickListener {

    @Inject
    protected SpanTokensHelper mSpanTokensHelper;

    @Inject
    protected WifiHotSpotManager mWifiHotSpotManager;

    private final int wifiRequestCode = 11;
    /**
     * Camera permission request code; onRequestPermissionsResult recreates the screen only for
     * results carrying this code.
     */
    private final int permissionRequestCode = 12;

    /** Set while the camera request made by onCreate awaits the user's answer. */
    private boolean cameraRequested = false;

    private boolean connecting = false;

    /**
     * Scan-timeout timer. A cancelled Timer cannot be rescheduled, so startCountdown always
     * creates a new one.
     */
    private Timer countdownTimer = null;

    /**
     * Wi-Fi Direct fallback timer. It is nulled when it fires, and only one is kept pending at a
     * time.
     */
    protected Timer connectionLimitTimer = null;

    /**
     * Built once by setupScanner; while it is null, the next setupScanner call creates a fresh
     * surface instead of replaying qrText.
     */
    QRSurfaceView scanSurface;

    /**
     * Last decoded QR text. It is kept so setupScanner can replay it on resume, and cleared on
     * timeout and retry so a stale code is not reused.
     */
    String qrText;
    
    /**
     * Header view and its original text, captured before the info icon is appended.
     */
    private TextView headerView = null;
    
    private CharSequence headerText = null;

    /**
     * Set when an auto-connect starts, so the next onDisconnected is absorbed once instead of
     * calling onNoWifiConnection.
     */
    boolean skipResumeFlag = false;

    /**
     * Result of the last pingSource. It is read by the ping task's follow-up and by
     * shouldContinueRetrieving.
     */
    boolean reachable;

    /**
     * Returned by relaunchApp. It is "" after onCreate setup and the source's Wi-Fi P2P id once
     * source info arrives.
     */
    private String statusText = null;

    /**
     * Milliseconds when resumeContentRetrieval began. Pairing time is stored as whole seconds,
     * e.g. 12,400 ms elapsed records 12.
     */
    long connectStartTime = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mct_qr_code_scanning);
        setActionBarTitleRes(R.string.qr_scan_title);
		// The request is asynchronous. Until the camera is granted, setupScanner below returns
		// false and this onCreate skips the rest of its setup.
		if (!mPermissionManager.isPermissionGranted(this, Manifest.permission.CAMERA)) {
            mPermissionManager.requestPermission(this, new Builder(permissionRequestCode)
                            .setPermissions(new String[]{Manifest.permission.CAMERA})
                            .build());
            cameraRequested = true;
        }

        // When the camera is granted later, onRequestPermissionsResult recreates the screen, so the
        // listeners and header below, installed only here, are installed then.
        if (setupScanner()) {
            findViewById(R.id.enter_ip_button).setOnClickListener(this);
            findViewById(R.id.wifi_options_button).setOnClickListener(this);
            TextView textView = (TextView) findViewById(R.id.subtitle_text);
            updateSubtitle(textView);
            // A tap on the subtitle's link stops the scan timeout before opening Wi-Fi options, so
            // a timeout warning cannot fire over that screen.
            textView.setMovementMethod(new SingleLinkClickMovementMethod() {
                @Override
                protected final void onLinkClicked() {
                    cancelCountdown();
                    launchActivity(MctWiFiOptionsActivity.class);
                }
            });
            headerView = (TextView) findViewById(R.id.header_text);
            headerText = headerView.getText();
            TextView textViewNetName = (TextView) findViewById(R.id.network_name_text);
            if (textViewNetName != null) {
                textViewNetName.setVisibility(View.INVISIBLE);
            }
            // The subtitle's visibility is touched only when both integer resources are non-zero.
            // hide_qr_subtitle wins over everything; otherwise BlackBerry devices get their own
            // text.
            if (getResources().getInteger(R.integer.qr_subtitle_layout) != 0
					&& getResources().getInteger(R.integer.qr_subtitle_visibility) != 0) {
				textView = (TextView) findViewById(R.id.subtitle_text);
  				if (getResources().getBoolean(R.bool.hide_qr_subtitle)) {
  					textView.setVisibility(View.GONE);
  				} else {
 					if (isBlackBerry()) {
					      textView.setText(getResources().getString(R.string.qr_subtitle_blackberry));
  					}
 					textView.setVisibility(View.VISIBLE);
  				}
 			}

            // Two spaces are appended, and the image span covers index length+1 to length+2, the
            // second space. For header "Scan" (length 4), the text is "Scan  " and the icon
            // replaces index 5, leaving one space before it.
            final SpannableString text = new SpannableString(headerText + "  ");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_info);
            // The icon is a square as tall as one header line.
            drawable.setBounds(0, 0, headerView.getLineHeight(), headerView.getLineHeight());

            text.setSpan(new ImageSpan(drawable), headerText.length() + 1, headerText.length() + 2, 0);
            headerView.setText(text);

            // A tap on the header icon opens an info warning whose body takes the app name twice.
            headerView.setMovementMethod(new SingleLinkClickMovementMethod() {
                @Override
                protected final void onLinkClicked() {
                    final String appName = getString(R.string.app_name);
                    startWarningActivity(getString(R.string.qr_info_title), getString(R.string.qr_info_body, appName, appName));
                }
            });

            // Records the SSID the phone is on when the screen opens.
            WifiDirectUtils.saveSsid(getCurrentSsid2());

            statusText = "";

            finishSetup();

            // When perform_extra_setup is true, the current network name is shown under the
            // subtitle.
            if (getResources().getBoolean(R.bool.perform_extra_setup)) {
                performExtraSetup();
            }
        }
    }

    /** The Wi-Fi options button shows only where the Wi-Fi options screen is enabled. */
    private void finishSetup() {
        findViewById(R.id.wifi_options_button).setVisibility(
                getResources().getBoolean(R.bool.mct_enabled_wifi_options_screen) ? View.VISIBLE : View.INVISIBLE);
    }

    /** Names the network this phone is on under the subtitle (hidden until then). */
    private void performExtraSetup() {
        TextView networkName = (TextView) findViewById(R.id.network_name_text);
        networkName.setText(getCurrentSsid2());
        networkName.setVisibility(View.VISIBLE);
    }


    /**
     * Returns the current statusText: null before onCreate's setup, "" after it, or the source's
     * Wi-Fi P2P id once resumeContentRetrieval sets it.
     */
    public String relaunchApp() {
        return statusText;
    }

    public final void setStatusText(String statusTxt) {
        this.statusText = statusTxt;
    }
    
    @Override
    public void onClick(View view) {
        // Both buttons stop the scan timeout before leaving, so the timeout does not open its
        // warning over the next screen.
        if (view.getId() == R.id.enter_ip_button) {
            cancelCountdown();
            launchActivity(ClientIpAndPortEntryActivity.class);
        }
        else if (view.getId() == R.id.wifi_options_button) {
            cancelCountdown();
            launchActivity(MctWiFiOptionsActivity.class);
        }
    }

    /**
     * Returns true exactly when the camera permission is granted; without it nothing is touched.
     * The first granted call builds and sizes the surface and installs the decode callback. Later
     * calls replay the last decoded text, if any, so a code decoded before a pause is handled
     * again on resume.
     */
    private boolean setupScanner() {
        boolean bResult = false;
        
        if (!mPermissionManager.isPermissionGranted(this, Manifest.permission.CAMERA)) {
            mLog.debug("MCTQRCodeScanning", "Camera permissions are not granted.");
        } else {
	        if (scanSurface == null) {
	            mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: setupScanner(): first setup");
	            scanSurface = (QRSurfaceView) findViewById(R.id.qr_surface_view);
	
	            // Can not be larger than half of screen height
	            DisplayMetrics dm = getResources().getDisplayMetrics();
	            // The preview is a square whose side is the smaller of half the screen height and
	            // the full width. For example, 1920×1080 gives 960, and 2400×1080 gives 1200,
	            // which is capped to 1080.
	            int sw = dm.heightPixels/2;
	            if (sw > dm.widthPixels) {
	                sw = dm.widthPixels;
	            }
	
	            // Set height and width of surfaces for preview
	            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sw, sw);
	            scanSurface.setLayoutParams(params);
	
	            // Set frame callback
	            scanSurface.setCallback(new QRSurfaceView.Callback() {
	                @Override
	                public void onTextDecoded(String text) {
	                    // Stored before handling so setupScanner can retry a failed attempt.
	                    qrText = text;
	                    handleQRDataText(text);
	                }
	            });
	        } else if (qrText!=null) {
	            mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: setupScanner(): retry handleQRDataText()");
	            handleQRDataText(qrText);
	        }
	        bResult = true;
		}
        return bResult;
    }

    /**
     * Called on the slow-link path; with this body, that path reaches a download only through the
     * connection-limit timer.
     */
    public void findWifiDirectPeer() {
        // Intentionally empty.
    }

    /**
     * Unparseable text is only logged and ends the attempt: qrCode keeps its previous value and
     * resumeContentRetrieval does not run, so the scan timeout goes on.
     */
    final void handleQRDataText(String text) {
        try {
            this.qrText = text;
            mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: QRCode Text received");
            // The QRCode constructor parses the text; any exception it throws is caught below.
            qrCode = new QRCode(text);
        } catch (Exception e) {
            mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: ERROR in QRCode recognition: " + e.toString());
            return;
        }
        // Reached only after a successful parse.
        resumeContentRetrieval();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setInstrumentationName("qr");
        // Setup fails only without the camera permission, and the screen then closes, unless the
        // request made by onCreate still awaits the user's answer.
        if (setupScanner()) {
            // startCountdown cancels any earlier timeout before scheduling a new one, so repeated
            // resumes keep one countdown.
            startCountdown();
        } else if (!cameraRequested) {
            mLog.error("MCTQRCodeScanning", "Still can't setup QRCode scanner!!. Finish()");
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After normal back handling, an MCT update broadcast is sent with code 16 and the reason
        // text.
        MctUpdateBroadcast.send(getApplicationContext(), 16, null, null, "User clicked back");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the scan timeout and the Wi-Fi Direct fallback while hidden; onResume schedules a
        // fresh timeout and replays the decoded code, which schedules a fresh fallback.
        cancelCountdown();
        if (connectionLimitTimer != null) {
            connectionLimitTimer.cancel();
        }
    }

    /**
     * Reports whether anything answers HTTP at ip:port, using a PUT with a 3-second connect
     * timeout. A failed connect gives false. Any response code, or an EOFException while reading
     * it, gives true; other read errors give false. This is a blocking network call, so Android
     * requires it off the main thread; resumeContentRetrieval calls it through AsyncTaskWrapper.
     */
    protected final boolean pingSource(String ip, int port) {
        boolean bReachable = false;
        HttpURLConnection connection;

        try {
            mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: findSource(): 'pinging' %s:%d", ip, port);
            URL url = new URL("http://" + ip + ":" + port);
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("PUT");
            connection.setConnectTimeout(3000); //set timeout to 3 seconds

            connection.connect();

        } catch (Exception e) {
            mLog.warn("MCTQRCodeScanning", "Error, findSource(): probably timeout...", e);
            return false;
        }
        try {
            final int responseCode = connection.getResponseCode();
            mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: findSource(): response=%d", responseCode);

            // Any response means the source is reachable
            bReachable = true;
        }
        catch (EOFException eofEx) {
            bReachable = true;
            mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: findSource(): problem reading response...", eofEx);
        }
        catch (Exception e) {
            mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: Error, findSource(): ", e);
        }
        finally {
            // Runs only once connect succeeded, since the first catch returns before this try.
            connection.disconnect();
        }
        return bReachable;
    }

    /**
     * Shown only for a non-null view and when show_qr_subtitle_hint is true. The connected string
     * is formatted with the current SSID, and text between "##" tokens is made bold. When Wi-Fi is
     * not connected, the not-connected string replaces it and no SSID is shown.
     */
    private void updateSubtitle(TextView textView) {
        if (textView!=null && getResources().getBoolean(R.bool.show_qr_subtitle_hint)) {
            String connectedText = getString(R.string.qr_subtitle_connected);
            CharSequence forwardText = SpanTokensHelper.applySpansBetweenTokens(
                    String.format(connectedText, getCurrentSsid2()),
                    "##",
                    new StyleSpan(Typeface.BOLD)
            );

            if (!mWifiStatusProvider.isWifiConnected()) {
                connectedText = getString(R.string.qr_subtitle_not_connected);
                forwardText = SpanTokensHelper.applySpansBetweenTokens(
                        connectedText,
                        "##",
                        new StyleSpan(Typeface.BOLD)
                );
            }

            textView.setText(forwardText);
        }
    }

    /**
     * Chooses a threshold by band and requires linkSpeed to exceed it strictly; equal fails.
     * Frequencies below 5000 MHz use the 2.4 GHz threshold, and anything else uses the 5 GHz one.
     * Before Lollipop, or when getWifiFrequency returns -1, the 2.4 GHz threshold applies. Example
     * with thresholds 50 and 150 and a link of 72: 2437 MHz passes (72 > 50), while 5180 MHz fails
     * (72 ≤ 150).
     */
    public final boolean isWifiSpeedOk(WifiInfo wiFiInfo,int nSpeedThreshold24, int nSpeedThreshold50) {
        boolean bRet = false;
        int linkSpeed = wiFiInfo.getLinkSpeed();
        mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: isWIFISpeedOk: link_speed="+linkSpeed);
        mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: isWIFISpeedOk: speed_threshold_24=" + nSpeedThreshold24);
        mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: isWIFISpeedOk: speed_threshold_50=" + nSpeedThreshold50);
        int nThresholdAdjusted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int nFrequency = getWifiFrequency(wiFiInfo);
            mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: isWIFISpeedOk: frequency="+nFrequency);
            if (nFrequency < 5000) // 2.4 GHz
            {
                nThresholdAdjusted = nSpeedThreshold24;
            } else { // 5 GHz
                nThresholdAdjusted = nSpeedThreshold50;
            }
            writeSpecialLog("WiFi Info: SSID="+wiFiInfo.getSSID()+" link speed="+linkSpeed+" frequency="+nFrequency);
        } else {
            writeSpecialLog("WiFi Info: SSID="+wiFiInfo.getSSID()+" link speed="+linkSpeed);
            nThresholdAdjusted = nSpeedThreshold24;
        }

        bRet = (linkSpeed > nThresholdAdjusted);
        if (bRet) {
            mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: isWIFISpeedOk: SPEED IS FAST ENOUGH");
        } else {
            mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: isWIFISpeedOk: SPEED IS NOT FAST ENOUGH");
        }
        return bRet;
    }

    /**
     * Calls getFrequency by reflection. Any failure, including a missing method, yields -1.
     */
    private static int getWifiFrequency(WifiInfo info) {
        int nRet = -1;
        try {
            //noinspection JavaReflectionMemberAccess
            Method method = info.getClass().getMethod("getFrequency");
            nRet = (Integer) method.invoke(info);
        } catch (Exception ex) {
            // do nothing
        }
        return nRet;
    }
    

    
    @Override
    protected final void resumeContentRetrieval() {
        try {
            // Stops the SDK's inventory extraction before pairing starts.
            Mct.getInstance().stopInventoryExtraction();

            connectStartTime = System.currentTimeMillis();

            // onDownloadComplete is used here to stop the scan timeout and camera preview as soon
            // as a code is accepted.
            runOnUiThread(new Runnable() {
            	
                @Override
                public void run() {

                    onDownloadComplete();
                    showProgressDialogRes(R.string.connecting);

                    mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: GOT A FRAME FROM QR: kill timer/stop preview");

                }
            });

            // A final local lets the anonymous ping runnables capture the current code. The
            // same-network branch below reads the qrCode field instead.
            final QRCode code = qrCode;

            String ssid = SsidGetter.getInstance().getSsid(getApplicationContext(), mLog);

            String sAppName = (String) this.getApplicationInfo().loadLabel(this.getPackageManager());

            boolean bContinue = false;

            // serverIp is set from the code before either branch runs.
            serverIp = code.getIp();

            // A code with an empty SSID always takes the ping path. A match ignores case, e.g.
            // code "HomeNet" against phone "homenet" continues directly.
            if (!TextUtils.isEmpty(code.getSsid())) {
                bContinue = code.getSsid().equalsIgnoreCase(ssid);
                mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: Compared sourceSSID=%s and localSSID=%s; result=%b", code.getSsid(), ssid, bContinue);
            }

            if (!bContinue) {
                // The first runnable stores pingSource's result in reachable, and the second acts
                // on that value.
                new AsyncTaskWrapper(mLog, this, new Runnable() {
                    @Override
                    public void run() {
                        reachable = pingSource(code.getIp(), code.getPort());
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: findSource() returned bReachable=%b", reachable);

                        if (!reachable) {
                            // When the source is unreachable, the phone's current SSID is saved.
                            WifiDirectUtils.saveSsid(ssid);

                            mLog.warn("MCTQRCodeScanning", "mct_autoconnect_enabled=%b, mct_enabled_wifi_options_screen=%b", getResources().getBoolean(R.bool.k), getResources().getBoolean(R.bool.mct_enabled_wifi_options_screen));

                            // A connection attempt is made only when flag k or the Wi-Fi options
                            // screen flag is on. The else-if below is this condition's exact
                            // negation.
                            if (getResources().getBoolean(R.bool.k) || getResources().getBoolean(R.bool.mct_enabled_wifi_options_screen)) {

                                final AccessPoint accessPoint;
                                boolean bAutoConnect = false;
                                // A saved configuration is preferred and always auto-connects. A
                                // scanned access point auto-connects only when it reports security
                                // 0.
                                AccessPoint tempAP = findConfiguredAccessPoint(code.getSsid());
                                if (tempAP != null) {
                                    accessPoint = tempAP;
                                    bAutoConnect = true;
                                } else {
                                    accessPoint = findScannedAccessPoint(code.getSsid());
                                    if (accessPoint != null && accessPoint.getSecurity() == 0) {
                                        bAutoConnect = true;
                                    }

                                    mLog.debug("MCTQRCodeScanning", "bAutoConnect=%b sec=%d, secSt=%s", bAutoConnect
                                            , accessPoint != null ? accessPoint.getSecurity() : -1
                                            , accessPoint != null ? accessPoint.getSecurityString() : "unknown");
                                }


                                // BlackBerry devices, or no matching access point, go to the
                                // no-access-point handling below.
                                if (!isBlackBerry() && accessPoint != null) {

                                    // Auto-connect also happens for whitelisted routers, even when
                                    // the network is secured and not configured.
                                    if (bAutoConnect || mRoutersList.isWhitelisted(accessPoint.getSsid())) {
                                        showProgressDialogRes(R.string.connecting);
                                        setConnectionState(MctContentRetrievingAbstractActivity$ConnectionState.CONNECTING);

                                        // The network switch may report a disconnect, which
                                        // onDisconnected then absorbs once.
                                        skipResumeFlag = true;

                                        mAutoConnectionHandler.setAccessPoint(accessPoint);


                                        // Whitelisted routers also go through tryAutoConnect
                                        // before the handler's connect.
                                        if (mRoutersList.isWhitelisted(accessPoint.getSsid())) {
                                            tryAutoConnect(mAutoConnectionHandler, false, true);
                                        }
                                        mAutoConnectionHandler.connect(accessPoint);
                                    } else {

                                        mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: Access Point for SSID=%s exist and security=%s", accessPoint.getSsid(), accessPoint.getSecurityString());

                                        dismissProgressDialog();

                                        // Otherwise the Wi-Fi setup fragment is opened with the
                                        // access point's SSID, security, network id and signal.
                                        Intent intent = new Intent(getApplicationContext(), MctWiFiOptionsActivity.class);
                                        intent.putExtra("FRAGMENT_ID", "mct_wifi_setup");
                                        intent.putExtra("AP_SSID", accessPoint.getSsid());
                                        intent.putExtra("AP_SECURITY", accessPoint.getSecurityString());
                                        intent.putExtra("AP_SECURITY_INT", accessPoint.getSecurity());
                                        intent.putExtra("AP_NETWORK_ID", accessPoint.getNetworkId());
                                        intent.putExtra("AP_SIGNAL", accessPoint.getSignal());
                                        startActivity(intent);
                                    }
                                } else {

                                    mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: No Access Point for SSID=%s", code.getSsid());

                                    dismissProgressDialog();

                                    // BlackBerry gets an error dialog naming the SSID. With Wi-Fi
                                    // on, the options screen opens; with it off, a connection
                                    // error is shown.
                                    if (isBlackBerry()) {
                                        showErrorDialog(R.string.no_access_point_title, R.string.no_access_point_body, code.getSsid());
                                    } else if (mWifiStatusProvider.isWifiEnabled()) {
                                        launchActivity(MctWiFiOptionsActivity.class);
                                    } else {
                                        showConnectionErrorDialog(code.getSsid());
                                    }
                                }
                            } else if (!getResources().getBoolean(R.bool.k) && !getResources().getBoolean(R.bool.mct_enabled_wifi_options_screen)) {
                                dismissProgressDialog();
                                if (mWifiStatusProvider.isWifiConnected()) {
                                    // Retry rebuilds the scanner from scratch. Nulling scanSurface
                                    // and qrText makes setupScanner create a new surface instead
                                    // of replaying the old code.
                                    showRetryDialog(new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {

                                            if (scanSurface != null) {
                                                scanSurface.stopPreview();
                                            }

                                            scanSurface = null;
                                            qrText = null;

                                            setInstrumentationName("qr");

                                            if (setupScanner()) {
                                                startCountdown();
                                            }

                                        }
                                    });
                                } else {
                                    // With Wi-Fi not connected, there is no retry, only an error
                                    // naming the app.
                                    showErrorDialog(R.string.wifi_not_connected_title, R.string.wifi_not_connected_body, sAppName);
                                }
                            }
                        } else {
                            // A reachable source is downloaded from directly at the code's
                            // address, without source info or a speed check.
                            mLog.i("MCTQRCodeScanning", "P2P-FLOW-TARGET: NO-WIFIDIRECT: DSC : Other side is already reachable!");
                            writeSpecialLog("DSC : Other side is already reachable!");
                            downloadServerContent(qrCode.getIp(), qrCode.getPort(), qrCode.getSourceName(), qrCode.getSourceKey());
                        }
                    }
                }).execute();
            }

            // Same-network path. It is posted to the UI thread and reads the qrCode field.
            if (bContinue) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // downloadSourceInfo runs only while sourceInfo is null; once set, the
                            // existing peer is reused.
                            if (sourceInfo == null) {
                                // Only a call with sourceInfo still null fetches the source's
                                // details.
                                downloadSourceInfo(qrCode.getIp(), qrCode.getPort(), qrCode.getSourceName(), qrCode.getSourceKey(),
                                        qrCode.getPairingInfo());
                            }
                            // With a non-empty compatibility version, the status text becomes the
                            // source's P2P id, and the remote service learns the version and
                            // pairing info.
                            if (sourceInfo != null && sourceInfo.getCompatibilityVersion().length() > 0)
                            {
                                setStatusText(sourceInfo.getConnectionWifiP2PId());
                                if (remoteService != null) {
                                    remoteService.setRemoteVersionAndOs(sourceInfo.getCompatibilityVersion(), qrCode.getPairingInfo());
                                }
                            }
                        } catch (Exception e) {
                            mLog.warn("MCTQRCodeScanning", "ERROR continueContentRetrieving()", e);
                            e.printStackTrace();
                        }

                        // With Wi-Fi Direct enabled, the direct download runs only if the link is
                        // fast enough; otherwise a peer search is shown and a fallback timer may
                        // be scheduled.
                        if (getResources().getBoolean(R.bool.wifi_direct_enabled)) {
                                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            int speedThreshold24 = getResources().getInteger(R.integer.wifi_speed_threshold_24);
                            // A whitelisted router's own 2.4 GHz threshold replaces the default
                            // only when it is greater than 0.
                            if (isWhitelistedRouter(wifiInfo.getSSID())) {
                                int speedThreshold24Tmp = getResources().getInteger(R.integer.wifi_speed_threshold_24_whitelisted);
                                if(speedThreshold24Tmp > 0) {
                                    mLog.warn("MCTQRCodeScanning", "P2P-FLOW-TARGET: WiFi %s is whitelisted and 24_threshold %d is specified.", wifiInfo.getSSID(), speedThreshold24Tmp);
                                    speedThreshold24 = speedThreshold24Tmp;
                                }
                            }
                            if (isWifiSpeedOk(wifiInfo, speedThreshold24, getResources().getInteger(R.integer.wifi_speed_threshold_50))) {
                                mLog.i("MCTQRCodeScanning", "P2P-FLOW-TARGET: NO-WIFIDIRECT: DSC : Wifi Speed is OK so Using Original Wifi IP "+qrCode.getIp());
                                writeSpecialLog("DSC : Wifi Speed is OK so Using Original Wifi IP "+qrCode.getIp());
                                // Records pairing time in whole seconds before downloading.
                                mDataCollectionWrapper.getDataCollection().getFunctionalDuration().put("device_pairing_time", (int)((System.currentTimeMillis()-connectStartTime)/1000));
                                downloadServerContent(qrCode.getIp(), qrCode.getPort(), qrCode.getSourceName(), qrCode.getSourceKey());
                            } else {
                                mLog.i("MCTQRCodeScanning", "P2P-FLOW-TARGET: WIFIDIRECT: Wifi Speed is slow so look for WiFi Direct peer");
                                dismissProgressDialog();
                                showOrUpdateProgress(getResources().getString(R.string.looking_for_wifi_direct_peer));
                                findWifiDirectPeer();
                                // A timeout of 0 or less schedules no fallback, so nothing here
                                // starts a download.
                                int timeoutSecs = getResources().getInteger(R.integer.wifi_direct_connection_timeout);
                                //If config is setup with a timeout, we then start a countdown timer from now which at the end will fallback to original wifi IP.
                                if(timeoutSecs > 0) {
                                    mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: WIFIDIRECT: Starting connection limit countdown timer delay " + timeoutSecs + " seconds");
                                    // Any earlier fallback is cancelled so only one can fire.
                                    if(connectionLimitTimer != null) {
                                        connectionLimitTimer.cancel();
                                        connectionLimitTimer = null;
                                    }
                                    connectionLimitTimer = new Timer("Timer_" + getLogContext().toString());
                                    connectionLimitTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            // The fallback runs on the UI thread
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The timer cancels and clears itself, then
                                                    // downloads from the code's address.
                                                    connectionLimitTimer.cancel();
                                                    connectionLimitTimer = null;
                                                    mLog.i("MCTQRCodeScanning", "P2P-FLOW-TARGET: NO-WIFIDIRECT : DSC : It's taking too long to connect so Fallback to using Original Wifi IP "+qrCode.getIp());
                                                    writeSpecialLog("DSC : It's taking too long to connect so Fallback to using Original Wifi IP "+qrCode.getIp());
                                                    mDataCollectionWrapper.getDataCollection().getFunctionalDuration().put("device_pairing_time", (int)((System.currentTimeMillis()-connectStartTime)/1000));
                                                    downloadServerContent(qrCode.getIp(), qrCode.getPort(), qrCode.getSourceName(), qrCode.getSourceKey());
                                                }
                                            });
                                        }
                                    }, TimeUnit.SECONDS.toMillis(timeoutSecs));
                                }
                            }
                        } else {
                            mLog.i("MCTQRCodeScanning", "P2P-FLOW-TARGET: NO-WIFIDIRECT: DSC : Feature is off so Using Original Wifi IP "+qrCode.getIp());
                            writeSpecialLog("DSC : Feature is off so Using Original Wifi IP "+qrCode.getIp());
                            mDataCollectionWrapper.getDataCollection().getFunctionalDuration().put("device_pairing_time", (int)((System.currentTimeMillis()-connectStartTime)/1000));
                            downloadServerContent(qrCode.getIp(), qrCode.getPort(), qrCode.getSourceName(), qrCode.getSourceKey());
                        }

                    }
                });

            } else {
                // SSID mismatch: the ping task's follow-up decides what happens next.
                mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: ...looks like the code is not the same... wait for resolution...");
            }
        } catch (final Exception e) {
            // Any exception, such as a null qrCode, is logged and ends this attempt.
            mLog.warn("MCTQRCodeScanning", "P2P-FLOW-TARGET: ERROR continueContentRetrieving(): ", e);
        }

    }

    /**
     * Asks whether to scan again; the listener runs on Retry.
     */
    private void showRetryDialog(DialogInterface.OnClickListener retryListener) {
        // The dialog is kept in alertDialog.
        alertDialog = DialogFactory.createDialog(new DialogDetails(this, DialogDetails.MessageType.WARNING,
                getString(R.string.qr_scan_issue_title), getString(R.string.qr_scan_issue_body),
                getString(R.string.qr_scan_issue_button), retryListener));
        alertDialog.show();
    }

    @Override
    protected final String getWifiSsid() {
        // Returns "" until a code has been parsed.
        return qrCode == null ? "" : qrCode.getSsid();
    }

    @Override
    protected final Object getLogContext() {
        // Also names the timer threads, e.g. "Timer_MCT_QRCodeTarget".
        return "MCT_QRCodeTarget";
    }

    private void startCountdown() {
        // 0 or less disables the scan timeout. Otherwise seconds become milliseconds, e.g. 30
        // becomes 30000.
        int timeoutSecs = getResources().getInteger(R.integer.qr_scan_timeout_seconds);
        if(timeoutSecs > 0) {
            mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: Starting qr scan countdown timer with delay %d", timeoutSecs);
            cancelCountdown();
            countdownTimer = new Timer("Timer_" + getLogContext().toString());
            countdownTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timeout is handled on the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: qr scan timed out");
                            cancelCountdown();
                            showMessage(getString(R.string.qr_scan_timed_out));
                        }
                    });
                }
            }, TimeUnit.SECONDS.toMillis(timeoutSecs));
        }
    }

    @Override
    protected final void showMessage(String text) {
        MctUpdateBroadcast.send(getApplicationContext(), 8, null, null, "QR Scan Issue");
        qrText = null;
        mLog.warn("MCTQRCodeScanning", text);
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(getApplicationContext(), WarningResultActivity.class);
        intent.putExtra("TITLE_FULL", getString(R.string.qr_scan_issue_title));
        intent.putExtra("BODY_FULL", getString(R.string.qr_scan_issue_body));
        intent.putExtra("BUTTON", R.string.qr_scan_issue_button);
        // The warning screen starts in a new task, clears activities above it and is kept out of
        // history.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 202);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Whether the warning screen returns OK or cancelled, scanning restarts: a new
            // countdown and a resumed preview.
            case 202:
                if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                    startCountdown();
                    scanSurface.restartPreview();
                }
                break;
            case 203:
                if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                    setConnecting(false);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Cancels without nulling. Cancelling an already-cancelled Timer has no effect, so repeated
     * calls are harmless.
     */
    final void cancelCountdown() {
        if(countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    @Override
    public final void onDisconnected() {
        // The disconnect that follows an auto-connect is absorbed once; any other disconnect goes
        // to onNoWifiConnection. The subtitle is refreshed in both cases.
        if (skipResumeFlag) {
            skipResumeFlag = false;
        } else {
            onNoWifiConnection();
        }

        updateSubtitle((TextView) findViewById(R.id.subtitle_text));
    }

    @Override
    public final void onConnected(int networkType) {
        updateSubtitle((TextView) findViewById(R.id.subtitle_text));
    }

    private synchronized void setConnecting(boolean connecting) {
        this.connecting = false;
    }

    @Override
    protected final AccessPoint findConfiguredAccessPoint(String ssid) {
        AccessPoint accessPoint = null;
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

        if (configuredNetworks != null) {
            final boolean findSecurity = getResources().getBoolean(R.bool.find_access_point_security);
            AccessPoint ap;
            for (WifiConfiguration config : configuredNetworks) {
                ap = new AccessPoint(getApplicationContext()
                        , mLog
                        , mPreferencesEndPoint.getPreferences()
                        , findSecurity
                        , config);

                if (ap.getSsid().equalsIgnoreCase(ssid)) {
                    accessPoint = ap;
                    int security = accessPoint.getSecurity();
                    mLog.warn("MCTQRCodeScanning", "found configured AccessPoint for %s: security=%d", ssid, security);
                    if (security != 0 && config.wepKeys[0] == null) {
                        accessPoint = null;
                    }
                    break;
                }
            }
        }

        return accessPoint;
    }

    /**
     * Returns the first scan result whose SSID matches, ignoring case, wrapped without
     * preferences. Any exception while reading results is swallowed and gives null; this includes
     * a null ssid with a non-empty list.
     */
    final AccessPoint findScannedAccessPoint(String ssid) {
        AccessPoint accessPoint = null;
        WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        ScanResult scannedSSID = null;
        List<ScanResult> list = null;
        try {
            list = mWifiManager.getScanResults();
            if (list != null && list.size()>0) {
                for (ScanResult result : list) {
                    if (ssid.equalsIgnoreCase(result.SSID)) {
                        scannedSSID = result;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (scannedSSID != null) {
            accessPoint = new AccessPoint(getApplicationContext()
                    , mLog
                    , null
                    , getResources().getBoolean(R.bool.find_access_point_security)
                    , scannedSSID);
            mLog.warn("MCTQRCodeScanning", "getAPfromScanned(%s) is found!", ssid);

        }

        return accessPoint;
    }

    @Override
    protected final void onDownloadComplete() {
        cancelCountdown();
        scanSurface.stopPreview();
    }

    @Override
    protected final boolean shouldContinueRetrieving() {
        boolean bContinue = false;
        if (qrCode.getSsid().length() > 0) {

            String ssid = SsidGetter.getInstance().getSsid(getApplicationContext(), mLog);

            bContinue = qrCode.getSsid().equalsIgnoreCase(ssid);
        }

        return bContinue || reachable;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        mPermissionManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        // Any result clears the pending flag, so a later onResume without the camera finishes the
        // screen. The screen is recreated only for this screen's request code with the camera
        // granted.
        cameraRequested = false;
        if (requestCode == permissionRequestCode
                && mPermissionManager.isPermissionGranted(this, Manifest.permission.CAMERA)) {
            recreate();
        }
    }
}
