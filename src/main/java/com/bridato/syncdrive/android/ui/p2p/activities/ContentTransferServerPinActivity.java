/*
 * Shows the transfer PIN passed in the launching intent and turns it into the session encryption
 * key on the remote service. onCreate reads the pin extra, shows it, then calls onTransferReady
 * directly. The key is therefore set only if remoteService is already available at that moment.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;

public class ContentTransferServerPinActivity extends ContentTransferBaseActivity implements Constants {

    protected String pin = null;

    @Override
    protected final Object getLogContext() {
        return "MCT_PinDisplaySource";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer_server_pin_activity);

        setActionBarTitleRes(R.string.transfer_pin_title);

        // Obtain the transfer pin from the intent.
        Intent intent = getIntent();
        // If the extra is absent, pin is null; the text view then shows nothing and null is passed
        // on to key generation.
        pin = intent.getStringExtra("pin");

        // Display the pin.
        TextView pincodeTextView = (TextView)findViewById(R.id.pin_code_text);
        pincodeTextView.setText(pin);
        onTransferReady();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        setInstrumentationName("SourcePhoneAccessCodeView");
    }

    @Override
    protected final void onTransferReady() {

        if (remoteService != null) {

            try {
                // The key is derived from the pin with the false flag; a RemoteException is only
                // logged, and this call sets no key.
                remoteService.setEncryptionKey(MobileContentTransferUtils.generateEncryptionKey(pin, false));

            } catch (RemoteException e) {
                mLog.error("ContentTransferServerPinActivity", "Error on setEncryptionKey()", e, new Object[0]);
            }

        }

    }
}
