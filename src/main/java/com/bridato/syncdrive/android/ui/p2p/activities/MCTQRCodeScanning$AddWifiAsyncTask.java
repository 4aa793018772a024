/*
 * Joins the Wi-Fi network named in a scanned QR code in the background, then hands control back to
 * the scanning activity. The work runs in a fixed order. It builds a configuration from the code's
 * SSID and optional key and turns Wi-Fi on, polling until it reports enabled. It deletes saved
 * networks with the same SSID, adds the new one, and forces a disconnect, enable and reconnect,
 * polling again for an association. When the task finishes, the activity's content retrieval
 * resumes. The activity, qrCode and wifiManager fields are dereferenced without checks, so they
 * must be set before execute.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.minonia.p2p.utilities.QRCode;

import java.util.List;

public class MCTQRCodeScanning$AddWifiAsyncTask extends AsyncTask<Void, Void, String> {
    MCTQRCodeScanning activity;
    private QRCode qrCode;
    private WifiManager wifiManager;

    protected String doInBackground(Void... arg0) {
        return addWifiNetwork();
    }

    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // isDestroyed exists only from API 17, so older devices skip the check and always resume
        // retrieval.
        if (Build.VERSION.SDK_INT < 17 || !this.activity.isDestroyed()) {
            this.activity.resumeContentRetrieval();
        }
    }

    protected void onPreExecute() {
        super.onPreExecute();
        ((MCTQRCodeScanning) this.activity).mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: Adding new network...");
    }

    private String addWifiNetwork() {
        String networkSSID = this.qrCode.getSsid();
        String networkPass = this.qrCode.getSourceKey();
        WifiConfiguration conf = new WifiConfiguration();
        // WifiConfiguration expects the SSID wrapped in double quotes, e.g. HomeNet becomes
        // "HomeNet". The comparison below uses that same quoted form.
        conf.SSID = String.format("\"%s\"", new Object[]{networkSSID});
        // A null or empty key leaves preSharedKey unset.
        if (!TextUtils.isEmpty(networkPass)) {
            conf.preSharedKey = String.format("\"%s\"", new Object[]{networkPass});
        }
        this.wifiManager.setWifiEnabled(true);
        int currentPass = 0;
        // Polls at most 20 times, 250 ms apart, so about 5 seconds in all. An interrupted sleep
        // still counts as a pass because the counter is bumped first.
        while (currentPass < 20 && !this.wifiManager.isWifiEnabled()) {
            try {
                int state = this.wifiManager.getWifiState();
                currentPass++;
                Thread.sleep(250);
                ((MCTQRCodeScanning) this.activity).mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: Wifi state:" + state + " Turning on WiFi pass " + currentPass);
            } catch (InterruptedException e) {
            }
        }
        // Every saved entry with the same quoted SSID is removed, so the configuration added next
        // is the only one for that name.
        List<WifiConfiguration> configuredNetworks = this.wifiManager.getConfiguredNetworks();
        if (!(configuredNetworks == null || configuredNetworks.isEmpty())) {
            for (WifiConfiguration c : configuredNetworks) {
                if (c.SSID != null && c.SSID.equals(conf.SSID)) {
                    this.wifiManager.removeNetwork(c.networkId);
                    ((MCTQRCodeScanning) this.activity).mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: Removed " + c.SSID);
                }
            }
        }
        int networkId = this.wifiManager.addNetwork(conf);
        this.wifiManager.disconnect();
        // addNetwork returns -1 on failure; then nothing is enabled and only reconnect runs.
        if (networkId != -1) {
            this.wifiManager.enableNetwork(networkId, true);
        }
        this.wifiManager.reconnect();
        currentPass = 0;
        // A network id of -1 means not yet associated. The wait is capped at 20 × 250 ms, and the
        // result is never checked; the method returns null either way.
        while (currentPass < 20 && this.wifiManager.getConnectionInfo().getNetworkId() == -1) {
            currentPass++;
            try {
                Thread.sleep(250);
                ((MCTQRCodeScanning) this.activity).mLog.debug("MCTQRCodeScanning", "P2P-FLOW-TARGET: Waiting for WiFi Connectivity pass " + currentPass);
            } catch (InterruptedException e2) {
            }
        }
        return null;
    }
}
