/*
 * The button's onClick does all the work: it reads the field, checks it, writes the preference,
 * and then hands off to the startup base class's startContentTransfer.
 */
package com.bridato.syncdrive.android.ui.p2p.vouchers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.p2p.activities.MctAbstractStartupActivity;

/**
 * Voucher entry before pairing: the voucher the user types is stored and the transfer goes on to
 * the pairing screen; an empty entry is refused.
 */
public class MctVoucherEntryActivity extends MctAbstractStartupActivity implements View.OnClickListener {

    /**
     * Bound once in onCreate; onClick reads it on every tap.
     */
    private TextView voucherField;

    @Override
    protected final Object getLogContext() {
        return "MCT_VoucherEntry";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitleRes(R.string.voucher_entry_title);
        setContentView(R.layout.voucher_entry);
        voucherField = (TextView) findViewById(R.id.voucher_field);
        findViewById(R.id.voucher_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Trimming first makes input of only spaces count as empty, so three spaces give an empty
        // string and are refused.
        final String voucher = voucherField.getText().toString().trim();
        if (TextUtils.isEmpty(voucher)) {
            voucherField.setError(getString(R.string.voucher_empty));
            return;
        }
        // Stored under VoucherHandler's VOUCHER_KEY, the key its loadVoucher reads back.
        mPreferencesEndPoint.putString(VoucherHandler.VOUCHER_KEY, voucher);
        startContentTransfer();
    }
}
