/*
 * Shows the connection details a user types by hand on the other device. When the launching intent
 * carries both ssid and passphrase extras, onCreate fills the hotspot prompts with them; otherwise
 * onTransferReady, which onCreate always calls afterwards, shows the device IP address, server
 * port and network name. The two paths test the same extras in opposite ways, so only one of them
 * writes the fields.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiHotSpotManager;

import javax.inject.Inject;

public class ServerIpAndPortDisplayActivity extends ContentTransferBaseActivity {

    /**
     * Injected; used only on the no-extras path to prefer the hotspot's own SSID.
     */
    @Inject protected WifiHotSpotManager mHotSpotManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitleRes(R.string.manual_entry_title);
        setContentView(R.layout.server_ip_and_port_display);

        Intent intent = getIntent();
        // Both extras are needed; with only one present this branch is skipped and onTransferReady
        // shows the IP and port instead.
        if(intent.hasExtra("ssid") && intent.hasExtra("passphrase")) {
            String ssid = intent.getStringExtra("ssid");
            String passphrase = intent.getStringExtra("passphrase");

            TextView txtPrompt1 = (TextView) findViewById(R.id.prompt1);
            TextView txtPrompt2 = (TextView) findViewById(R.id.prompt2);
            TextView txtPrompt3 = (TextView) findViewById(R.id.prompt3);

            TextView txtIpAddressOrSsid = (TextView) findViewById(R.id.ip_address_or_ssid);
            TextView txtRandomPort = (TextView) findViewById(R.id.port_or_passphrase);
            TextView txtIpAddressPrompt = (TextView) findViewById(R.id.network_name);


            txtPrompt1.setText(getString(R.string.hotspot_prompt1));
            txtPrompt2.setText(getString(R.string.hotspot_prompt2));
            txtPrompt3.setText(getString(R.string.hotspot_prompt3));
            // The network name field and the main value field both show the SSID, and the port
            // field shows the passphrase.
            txtIpAddressPrompt.setText(ssid);
            txtIpAddressOrSsid.setText(ssid);
            txtRandomPort.setText(passphrase);
        }
        onTransferReady();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The link type is recorded on every resume, not only on first creation.
        recordLinkType("manual");
    }

    @Override
    protected final void onTransferReady() {
        Intent intent = getIntent();
        TextView txtIpAddressOrSsid, txtRandomPort,txtIpAddressPrompt;
        if(!intent.hasExtra("ssid") || !intent.hasExtra("passphrase")) {
            txtIpAddressOrSsid = (TextView) findViewById(R.id.ip_address_or_ssid);
            txtRandomPort = (TextView) findViewById(R.id.port_or_passphrase);
            txtIpAddressPrompt = (TextView) findViewById(R.id.network_name);

            // Shown as the port when remoteService is null or getServerPort throws.
            int randomPort = 9999;
            String ssid = mMobileContentTransferUtils.getWifiSsid(this);
            String ipAddress = mMobileContentTransferUtils.getIpAddress();

            // With the hotspot on and its configuration available, the hotspot SSID replaces the
            // one from getWifiSsid.
            if(mHotSpotManager.isHotSpotEnabled() && mHotSpotManager.getHotSpotConfiguration() != null) {
                ssid = mHotSpotManager.getHotSpotConfiguration().SSID;
            }

            if(remoteService != null) {
                try {
                    // A RemoteException is logged under this screen's tag and leaves the port at
                    // 9999.
                    randomPort = remoteService.getServerPort();
                } catch (RemoteException e) {
                    mLog.error("MCT_ManualEntrySource", "ERROR getServerPort()", e);
                }
            }
            txtIpAddressOrSsid.setText(ipAddress);
            txtRandomPort.setText(String.valueOf(randomPort));
            txtIpAddressPrompt.setText(ssid);
        }
    }

    @Override
    protected final Object getLogContext() {
        return "MCT_ManualEntrySource";
    }

}
