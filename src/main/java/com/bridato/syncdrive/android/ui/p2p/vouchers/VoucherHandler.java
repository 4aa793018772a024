package com.bridato.syncdrive.android.ui.p2p.vouchers;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;

/**
 * The voucher a build may ask for before a transfer: the resource switch voucher_supported turns
 * the flow on; while no voucher is stored, the flow is enabled and the voucher entry screen comes
 * before pairing.
 */
public class VoucherHandler {

    static final String VOUCHER_KEY = "voucher_code";

    private static boolean voucherFlowEnabled = false;

    private final Activity activity;

    private final Log log;

    private final PreferencesEndPoint preferences;

    private String voucher;

    public VoucherHandler(Activity activity, Log log) {
        this.activity = activity;
        this.log = log;
        this.preferences = new PreferencesEndPoint(PreferenceManager.getDefaultSharedPreferences(activity));
    }

    public static boolean isVoucherFlowEnabled() {
        return voucherFlowEnabled;
    }

    public final boolean isVoucherSupported() {
        return activity.getResources().getBoolean(R.bool.voucher_supported);
    }

    /** Reads the stored voucher; the flow is enabled while there is none. */
    public final void loadVoucher() {
        voucher = preferences.getString(VOUCHER_KEY);
        voucherFlowEnabled = TextUtils.isEmpty(voucher);
        log.debug("VoucherHandler", "loadVoucher: flow enabled=%b", voucherFlowEnabled);
    }

    /** Loads the voucher when the build supports vouchers; false when it doesn't. */
    public final boolean processVoucher() {
        if (!isVoucherSupported()) {
            return false;
        }
        loadVoucher();
        return true;
    }

    /** Tells the user which stored voucher the transfer uses. */
    public final void showVoucher() {
        if (!TextUtils.isEmpty(voucher)) {
            Toast.makeText(activity, activity.getString(R.string.voucher_in_use, voucher), Toast.LENGTH_SHORT).show();
        }
    }
}
