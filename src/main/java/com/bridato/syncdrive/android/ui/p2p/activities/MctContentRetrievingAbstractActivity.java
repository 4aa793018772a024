/*
 * Base for screens that pull content from a peer over Wi-Fi. At creation it turns Wi-Fi on unless
 * OTG mode is active. It listens for Wi-Fi and supplicant broadcasts while resumed, and it is a
 * ConnectivityState listener between onStart and onStop. downloadServerContent stores the server
 * IP, configures the remote service and posts the completion and navigation runnables to the UI
 * thread. isContentRetrieved2 then either disconnects the OTG transfer or loops until the
 * inventory is complete. handleWifiStateChange keeps a small connection state machine: it resumes
 * retrieval on reconnect and shows an error dialog when authentication fails.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.util.SsidGetter;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState$Listener;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.p2p.utilities.QRCode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public abstract class MctContentRetrievingAbstractActivity extends MctAbstractStartupActivity implements ConnectivityState$Listener {
    /**
     * Static, so it is shared by every instance; the navigation runnable reads its OS value when
     * it is non-null.
     */
    protected static QRCode qrCode;
    private boolean started;
    @Inject
    protected ConnectivityState mConnectivityState;
    @Inject
    protected WifiStatusProvider mWifiStatusProvider;

    /**
     * Holds the last connected value from a network STATE_CHANGE, and supplicant broadcasts are
     * ignored while it is true. It starts false, so supplicant events count until the first
     * STATE_CHANGE reports a connection.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Starts as IDLE. Supplicant events step it from CONNECTING through AUTHENTICATING to
     * CONNECTED or DISCONNECTED. Reaching DISCONNECTED, or a network connect, puts it back to
     * IDLE.
     */
    private MctContentRetrievingAbstractActivity$ConnectionState connectionState = MctContentRetrievingAbstractActivity$ConnectionState.IDLE;
    /**
     * Null until downloadServerContent sets it. While null, the navigation intent leaves it out
     * and the host ping targets the text "null".
     */
    protected String serverIp = null;
    private final BroadcastReceiver wifiStateReceiver;
    private final IntentFilter intentFilter = new IntentFilter();

    public MctContentRetrievingAbstractActivity() {
        // The filter is built once here and reused on every onResume registration.
        this.intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        this.intentFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
        this.wifiStateReceiver = new MctContentRetrievingAbstractActivity$1(this);
    }

    @Override
    protected Object getLogContext() {
        return "MCT_CONTENT_RETRIEVING";
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wi-Fi is switched on only when it is off and no OTG transfer is active.
        if (isOtgModeActive() || super.mWifiStatusProvider.isWifiEnabled()) {
            return;
        }
        enableWifi();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
        // The receiver is registered here and removed in onPause, so Wi-Fi broadcasts arrive only
        // while the activity is resumed. The two calls must stay paired, because
        // unregisterReceiver throws for a receiver that is not registered.
        registerReceiver(this.wifiStateReceiver, this.intentFilter);
    }

    protected void onPause() {
        super.onPause();
        unregisterReceiver(this.wifiStateReceiver);
    }

    protected void onStart() {
        super.onStart();
        // Listener and started flag are set here and cleared in onStop, so isListening() is true
        // only between onStart and onStop.
        this.mConnectivityState.addListener(this);
        this.started = true;
        if (!this.mWifiStatusProvider.isWifiConnected()) {
            onNoWifiConnection();
        }
    }

    protected void onStop() {
        // started is cleared before the listener is removed, so isListening already reports false
        // during removal.
        this.started = false;
        this.mConnectivityState.removeListener(this);
        super.onStop();
    }

    @Override
    public final boolean isListening() {
        return this.started;
    }

    /**
     * Within this class, only this setter can set CONNECTING, the one state from which the
     * supplicant sequence in handleWifiStateChange begins.
     */
    protected final void setConnectionState(MctContentRetrievingAbstractActivity$ConnectionState connectionState) {
        this.connectionState = connectionState;
        this.mLog.debug("MctContentRetrievingAbstractActivity", "CONN STATE SET TO %s", this.connectionState.toString());
    }

    /**
     * A network STATE_CHANGE records whether Wi-Fi is connected. On a connect while the state is
     * not IDLE, it resets the state, closes the progress dialog and calls resumeContentRetrieval.
     * Example: CONNECTING, then a supplicant AUTHENTICATING gives AUTHENTICATING; a later
     * DISCONNECTED gives DISCONNECTED, which at once becomes IDLE and shows the error dialog for
     * getWifiSsid().
     */
    protected final void handleWifiStateChange(Context paramContext, Intent paramIntent) {
        String action = paramIntent.getAction();
        mLog.debug("MctContentRetrievingAbstractActivity", "handleEvent(%s, %s), action: %s", paramContext, paramIntent, action);
        if ("android.net.wifi.STATE_CHANGE".equals(action)) {
            NetworkInfo localNetworkInfo = paramIntent.getParcelableExtra("networkInfo");
            this.connected.set(localNetworkInfo.isConnected());
            this.mLog.debug("MctContentRetrievingAbstractActivity", "handleEvent(), info.isConnected()=%b, state=%s", localNetworkInfo.isConnected(), this.connectionState.toString());
            if ((localNetworkInfo.isConnected()) && (this.connectionState != MctContentRetrievingAbstractActivity$ConnectionState.IDLE)) {
                this.mLog.debug("MctContentRetrievingAbstractActivity", "connection state is NOT IDLE, set to IDLE and continue retrieving...");
                this.connectionState = MctContentRetrievingAbstractActivity$ConnectionState.IDLE;
                dismissProgressDialog();
                resumeContentRetrieval();
            }
        } else if (("android.net.wifi.supplicant.STATE_CHANGE".equals(action)) && (!this.connected.get())) {
            DetailedState localDetailedState1 = WifiInfo.getDetailedStateOf((SupplicantState) paramIntent.getParcelableExtra("newState"));
            // Each step needs the state before it, so an AUTHENTICATING event in IDLE or CONNECTED
            // changes nothing.
            if ((this.connectionState == MctContentRetrievingAbstractActivity$ConnectionState.CONNECTING) && (localDetailedState1 == DetailedState.AUTHENTICATING)) {
                this.connectionState = MctContentRetrievingAbstractActivity$ConnectionState.AUTHENTICATING;
            } else if ((this.connectionState == MctContentRetrievingAbstractActivity$ConnectionState.AUTHENTICATING) && (localDetailedState1 == DetailedState.CONNECTED)) {
                this.connectionState = MctContentRetrievingAbstractActivity$ConnectionState.CONNECTED;
            } else if ((this.connectionState == MctContentRetrievingAbstractActivity$ConnectionState.AUTHENTICATING) && ((localDetailedState1 == DetailedState.DISCONNECTED) || (localDetailedState1 == DetailedState.DISCONNECTING) || (localDetailedState1 == DetailedState.FAILED) || (localDetailedState1 == DetailedState.SUSPENDED))) {
                this.connectionState = MctContentRetrievingAbstractActivity$ConnectionState.DISCONNECTED;
            }
            mLog.debug("MctContentRetrievingAbstractActivity", "handleEvent(), detailedState: %s, mConnectionState: %s", localDetailedState1.toString(), connectionState.toString());
            // DISCONNECTED is never kept; it drops to IDLE at once, so a later connect does not
            // call resumeContentRetrieval.
            if (connectionState == MctContentRetrievingAbstractActivity$ConnectionState.DISCONNECTED) {
                connectionState = MctContentRetrievingAbstractActivity$ConnectionState.IDLE;
                dismissProgressDialog();
                showConnectionErrorDialog(getWifiSsid());
            }
        }
    }

    protected final synchronized void onNoWifiConnection() {
    }

    /**
     * Builds a warning dialog whose message is formatted with the given SSID and whose two buttons
     * are tied to the $5 and $4 listeners. It stores the dialog in the inherited alertDialog field
     * and shows it with this activity as owner.
     */
    protected final void showConnectionErrorDialog(String wifiSsid) {
        String err = getString(R.string.az);
        String fmt = getString(R.string.ay, new Object[]{wifiSsid});
        String ok = getString(R.string.ad);
        String dismiss = getString(R.string.aA);
        MctContentRetrievingAbstractActivity$4 dismissListener = new MctContentRetrievingAbstractActivity$4(this);
        MctContentRetrievingAbstractActivity$5 reenterListener = new MctContentRetrievingAbstractActivity$5(this);
        alertDialog = DialogFactory.createDialog(new DialogDetails(this, DialogDetails.MessageType.WARNING, err, fmt, ok, reenterListener, dismiss, dismissListener));
        alertDialog.setOwnerActivity(this);
        alertDialog.show();
    }


    /**
     * Stores the IP for the later pings and navigation intent; otp (the source's key) is the
     * pairing key and userId names the source phone.
     */
    protected final void downloadServerContent(String ip, int port, String userId, String otp) {
        this.mLog.i("MctContentRetrievingAbstractActivity", "P2P-FLOW-TARGET: WIFIDIRECT: Download Server Content IP= " + ip + " port= " + port);
        // Sent before the try block, so it goes out even if a later step throws.
        MctUpdateBroadcast.send(getApplicationContext(), 7, null, null, null);
        try {
            // Stored before any remote call, so the pings and the navigation extra can use it even
            // when there is no remote service.
            this.serverIp = ip;
            this.mLog.debug("MctContentRetrievingAbstractActivity", "downloadServerContent: ip=%s, port=%d", ip, port);
            writeSpecialLog("downloadServerContent: ip=" + ip + " port=" + port);
            if (this.remoteService != null) {
                // Retry count and delay come from integer resources, and only when this boolean
                // resource is set.
                if (getResources().getBoolean(R.bool.b)) {
                    int fromConfig = getResources().getInteger(R.integer.b);
                    int delay = getResources().getInteger(R.integer.c);
                    this.remoteService.setMaxInventoryAttempts(fromConfig);
                    this.remoteService.setInventoryRetryDelay(delay);
                    this.mLog.debug("MctContentRetrievingAbstractActivity", "Content pairing before scanning retry count " + fromConfig + ", wait (seconds) :" + delay);
                }
                // An empty or null otp or ip skips its call, so the service is never given an
                // empty key or address.
                if (!TextUtils.isEmpty(otp)) {
                    this.remoteService.setEncryptionKey(otp);
                }
                if (!TextUtils.isEmpty(ip)) {
                    this.remoteService.prepareTransfer("p2p", ip, port, getResources().getBoolean(R.bool.v));
                }
            }
            // Both UI steps go through runOnUiThread in this order, so the progress dialog is
            // shown before the navigation runnable dismisses it.
            runOnUiThread(new MctContentRetrievingAbstractActivity$6(this));
            if ((userId != null) && (userId.length() > 0) && (this.remoteService != null)) {
                this.remoteService.setPeerDeviceName(userId);
            }
            runOnUiThread(new MctContentRetrievingAbstractActivity$7(this));
        } catch (Exception e) {
            this.mDataCollectionWrapper.getDataCollection().getErrors().addError(202);
            this.mLog.error("MctContentRetrievingAbstractActivity", "ERROR, continueContentRetrieving()", e, new Object[0]);
        }
    }

    /**
     * Returns "" unless the data collection wrapper, its remote collection and getNpValues are all
     * non-null. Otherwise it returns and logs whatever getValue gives for the key.
     */
    protected final String getRemoteCollectionValue(String nftype) {
        String value = "";
        if (this.mDataCollectionWrapper != null) {
            if (this.mDataCollectionWrapper.getRemoteCollection() != null) {
                if (this.mDataCollectionWrapper.getRemoteCollection().getNpValues() != null) {
                    value = this.mDataCollectionWrapper.getRemoteCollection().getNpValues().getValue(nftype);
                    this.mLog.debug(getLogContext().toString(), "getRemoteCollection NpValue key:" + nftype + ", value:" + value);
                }
            }
        }
        return value;
    }


    /**
     * In OTG mode, relaunchApp is used instead of the Wi-Fi inventory loop.
     */
    protected final boolean isContentRetrieved2() {
        return isOtgModeActive() ? relaunchApp() : isContentRetrieved();
    }

    /**
     * Disconnects the transfer object when one exists. The isRunning result and the elapsed time
     * are only logged, and any exception is logged and swallowed.
     */
    private boolean relaunchApp() {
        boolean isOTGContentRetrieved = true;
        long t = System.currentTimeMillis();
        try {
            this.mLog.debug("MctContentRetrievingAbstractActivity", "mMobileContentTransfer.getOTGMedia()");
            boolean retrieved = false;
            if (mMobileContentTransfer != null) {
                this.mMobileContentTransfer.disconnect();
                retrieved = this.mMobileContentTransfer.isRunning();
            }
            this.mLog.debug("MctContentRetrievingAbstractActivity", "mServiceInterface.getMedia(), retrieved: %b, t: %d", retrieved, System.currentTimeMillis() - t);

        } catch (Exception e) {
            this.mLog.error("MctContentRetrievingAbstractActivity", "ERROR: isOTGContentRetrieved()", e, new Object[0]);
        }

        return !isOtgModeActive() ? false : isOTGContentRetrieved;
    }

    /**
     * A blocking loop of up to 100 attempts that runs while shouldContinueRetrieving holds. Each
     * attempt pings the gateway and server for the log, requests the inventory and checks
     * isInventoryComplete. A failed attempt with Wi-Fi on sleeps for 10 s, so the worst case is
     * about 100 × 10 s plus request time. Called on the UI thread, it would freeze the screen.
     */
    private boolean isContentRetrieved() {
        boolean retrieved = false;
        long t = System.currentTimeMillis();
        int attempts = 0;
        while (!retrieved && attempts < 100 && shouldContinueRetrieving()) {
            String myGatewayIP="";
            // Without a WifiManager the gateway stays "", and the ping is run with an empty
            // address.
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if(wm!=null){
                DhcpInfo dhcp = wm.getDhcpInfo();
                int gatewayAddress = dhcp.gateway;
                // the gateway int holds the address bytes lowest first
                myGatewayIP=(gatewayAddress & 0xFF)  + "." +
                        ((gatewayAddress >>>= 8) & 0xFF) + "." +
                        ((gatewayAddress >>>= 8) & 0xFF) + "." +
                        ((gatewayAddress >>>= 8) & 0xFF);
            }



            // Ping results never affect whether the attempt succeeds; line breaks are removed so
            // each result fits on one log line.
            String output = getCategoryDisplayName(new String[]{"ping", "-c", "1", myGatewayIP}, false).trim();
            String gatewayPing = output.replaceAll("[\\r\\n]", "");
            this.mLog.i("GATEWAY PING (TARGET)", gatewayPing);

            output = getCategoryDisplayName(new String[]{"ping", "-c", "1", String.valueOf(serverIp)}, false).trim();
            String serverPing = output.replaceAll("[\\r\\n]", "");
            this.mLog.i("HOST PING (TARGET)", serverPing);

            try {
                this.mLog.debug("MctContentRetrievingAbstractActivity", "mServiceInterface.getMedia(), attempt: %d", attempts);
                if (this.remoteService != null) {
                    this.mLog.debug("MctContentRetrievingAbstractActivity", "have mServiceInterface:  localVer=%s", this.remoteService.getLocalVersion());
                    // Success is read from isInventoryComplete after the request. With no remote
                    // service, retrieved stays false and the attempt counts as failed.
                    this.remoteService.getInventory(40000, null, 100000, true);
                    retrieved = this.remoteService.isInventoryComplete();
                }
                this.mLog.debug("MctContentRetrievingAbstractActivity", "mServiceInterface.getMedia(), retrieved: %b, t: %d", retrieved, System.currentTimeMillis() - t);
            } catch (Exception e) {
                this.mLog.error("MctContentRetrievingAbstractActivity", "ERROR: isContentRetrieved()", e);
                // Makes this the last pass, because the increment below raises attempts to 101.
                attempts = 100;
            }
            if (!(retrieved || retrieved)) {
                // Wi-Fi turning off is treated as a lost connection and ends the loop instead of
                // waiting.
                if (super.mWifiStatusProvider.isWifiEnabled()) {
                    runOnUiThread(new MctContentRetrievingAbstractActivity$8(this));
                    try {
                        int sleep = 10000;
                        this.mLog.debug("MctContentRetrievingAbstractActivity", "mServiceInterface.getMedia(), sleep(): %d", sleep);
                        // An interrupt only cuts this wait short, and the loop goes on to the next
                        // attempt.
                        Thread.sleep((long) sleep);
                    } catch (InterruptedException e2) {
                        this.mLog.error("MctContentRetrievingAbstractActivity", "ERROR: isContentRetrieved() sleep interrupted", e2);
                    }
                } else {
                    this.mLog.warn("MctContentRetrievingAbstractActivity", "looks like 'lost connection', set attempts=", Integer.valueOf(100));
                    attempts = 100;
                }
            }
            attempts++;
        }
        return retrieved;
    }

    /**
     * Splits the command on runs of whitespace and delegates to the array overload.
     */
    private static String getCategoryDisplayName(String command, boolean escape) {
        return getCategoryDisplayName(command.trim().split("\\s+"), escape);
    }

    /**
     * Runs the command as a child process and returns its standard output with each line ended by
     * "\n", or "" if starting or reading fails. It blocks until the process closes its output; for
     * a one-packet ping that is when it exits. Standard error is not read.
     */
    private static String getCategoryDisplayName(String[] command, boolean escape) {
        try {
            // Run the command
            Process proc = Runtime.getRuntime().exec(command);
            // retrieve the output of the command
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(proc.getInputStream()));

            String line = null;
            String output = "";

            while ((line = reader.readLine()) != null) {
                output = output + line + "\n";
            }

            // destroy the command
            proc.destroy();

            return (output);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ("");
    }

    /**
     * Stored only when non-empty, so a failed SSID lookup leaves any earlier stored value in
     * place.
     */
    protected final void saveWifiConnectionErrorSsid() {
        String ssid = getCurrentSsid2();
        if (!TextUtils.isEmpty(ssid)) {
            this.mPreferencesEndPoint.putString("wifi_conn_error_ssid", ssid);
        }
    }

    protected final String getCurrentSsid2() {
        return SsidGetter.getInstance().getSsid(getApplicationContext(), this.mLog);
    }


    /**
     * Subclasses override this to stop isContentRetrieved; it is checked before each attempt, not
     * during the 10 s sleep.
     */
    protected boolean shouldContinueRetrieving() {
        return true;
    }

    /**
     * Called after a Wi-Fi connect while the state was not IDLE, once the state is reset and the
     * progress dialog is closed.
     */
    protected abstract void resumeContentRetrieval();

    protected abstract void showMessage(String str);

    /**
     * Run by the completion runnable on the UI thread, right after downloadServerContent
     * configures the service.
     */
    protected abstract void onDownloadComplete();

    /**
     * Supplies the SSID shown in the connection error dialog after authentication fails.
     */
    protected abstract String getWifiSsid();
}
