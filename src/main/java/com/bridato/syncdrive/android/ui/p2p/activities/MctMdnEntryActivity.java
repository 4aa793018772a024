/*
 * Asks for a phone number, prefilled from the telephony line number or the saved "manual_mdn"
 * preference. The number is checked when the confirm button is clicked or Enter is pressed. A
 * valid number with Wi-Fi connected is saved, applied to the data collection account and returned
 * as the "manual_mdn" extra with RESULT_OK. A number rejected by isValidNetwork opens
 * WarningResultActivity, and an OK answer from that screen closes this one.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.DataCollectorHandler;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningResultActivity;

public class MctMdnEntryActivity extends ContentTransferBaseActivity implements View.OnKeyListener {
    private Button confirmButton;
    private TextView mdnField = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitleRes(R.string.ab);
        ((InputMethodManager) getSystemService("input_method")).toggleSoftInput(2, 1);
        setContentView(R.layout.p);
        this.mdnField = (TextView) findViewById(R.id.aq);
        this.mdnField.setOnKeyListener(this);
        // The line number wins; the saved preference is used only when the stripped line number is
        // empty.
        String currentMdn = stripNonDigits(this.mTelephonyManager.getLine1Number());
        if (!TextUtils.isEmpty(currentMdn)) {
            this.mdnField.setText(currentMdn);
        } else {
            currentMdn = this.mPreferencesEndPoint.getString("manual_mdn");
            if (!TextUtils.isEmpty(currentMdn)) {
                this.mdnField.setText(currentMdn);
            }
        }
        this.confirmButton = (Button) findViewById(R.id.aY);
        if (this.confirmButton != null) {
            this.confirmButton.setOnClickListener(new MctMdnEntryActivity$1(this));
            // A non-empty prefill that fails isValidNetwork shows the network error at once, but
            // only when the confirm button exists.
            if (!(TextUtils.isEmpty(currentMdn) || isValidNetwork(currentMdn))) {
                showNetworkError();
            }
        }
        // The result stays RESULT_CANCELED (0) unless validateAndSubmitMdn succeeds and replaces
        // it.
        setResult(0);
    }

    @Override
    protected final Object getLogContext() {
        return "MCT_MdnEntryTarget";
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key (4) finishes the screen and still passes the event on to super.
        if (keyCode == 4) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter (66) on key-down submits, and the return value decides whether the key is
        // consumed.
        if (event.getAction() == 0 && keyCode == 66) {
            return validateAndSubmitMdn();
        }
        return false;
    }

    /**
     * Accepts at least 10 characters after stripNonDigits: 9 shows a toast, while 10 goes on.
     * Returns false only when Wi-Fi is not connected, so Enter passes through. Every other outcome
     * returns true, including the toast and the network error.
     */
    final boolean validateAndSubmitMdn() {
        String manualMdn = stripNonDigits(this.mdnField.getText().toString().trim());
        boolean valid = manualMdn != null && manualMdn.length() >= 10;
        this.mLog.debug("MCT_MdnEntryTarget".toString(), "isValidMdn(%s): %b", manualMdn, Boolean.valueOf(valid));
        if (valid) {
            // A null wifi status provider skips the Wi-Fi check.
            if (this.mWifiStatusProvider != null && !this.mWifiStatusProvider.isWifiConnected()) {
                showErrorDialog(R.string.ap, R.string.dX, (String) getApplicationInfo().loadLabel(getPackageManager()));
                return false;
            } else if (getResources().getBoolean(R.bool.c) || isValidNetwork(manualMdn)) {
                this.mLog.debug("MCT_MdnEntryTarget".toString(), "persistManualMdn(%s)", manualMdn);
                this.mPreferencesEndPoint.putString("manual_mdn", manualMdn);
                this.mLog.debug("MCT_MdnEntryTarget".toString(), "persistManualMdn(%s): Calling DataCollectorHandler.populate for %s", manualMdn, manualMdn);
                // The shared account is updated under the wrapper's lock.
                synchronized (this.mDataCollectionWrapper) {
                    DataCollectorHandler.applySubscriberInfo(this, this.mDataCollectionWrapper.getDataCollection().getAccount(), manualMdn);
                }
                Intent intent = new Intent();
                intent.putExtra("manual_mdn", manualMdn);
                setResult(-1, intent);
                finish();
                return true;
            } else {
                showNetworkError();
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.bU, 1).show();
        }
        return true;
    }


    private void showNetworkError() {
        this.mLog.debug("MCT_MdnEntryTarget".toString(), "showCarrierNetworkError");
        String title = getString(R.string.ax);
        String body = getString(R.string.aw);
        Intent intent = new Intent(getApplicationContext(), WarningResultActivity.class);
        intent.putExtra("TITLE_FULL", title);
        intent.putExtra("BODY_FULL", body);
        startActivityForResult(intent, 49502);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 49502:
                // Only RESULT_OK (-1) from the warning screen closes this one; any other answer
                // leaves the user here to edit the number.
                if (resultCode == -1) {
                    finish();
                    return;
                }
                return;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }
    }

    protected void onPause() {
        super.onPause();
        if (this.confirmButton != null) {
            getWindow().setSoftInputMode(3);
        }
    }
}
