package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.minonia.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The carrier-network check of a transfer: it may go on only while the phone is on its own
 * carrier's network (the SIM's operator is the network's).
 */
@Singleton
public class NetworkValidator {

    private final TelephonyManager telephonyManager;
    private final Log log;

    @Inject
    public NetworkValidator(TelephonyManager telephonyManager, Log log) {
        this.telephonyManager = telephonyManager;
        this.log = log;
    }

    /** Whether the number (the subscriber's, or the other phone's address) may be used here. */
    public boolean isValid(String number) {
        String simOperator = telephonyManager.getSimOperator();
        boolean valid = !TextUtils.isEmpty(number) && !TextUtils.isEmpty(simOperator)
                && simOperator.equals(telephonyManager.getNetworkOperator());
        log.debug("NetworkValidator", "isValid(%s): sim=%s, network=%s: %b", number, simOperator,
                telephonyManager.getNetworkOperator(), valid);
        return valid;
    }
}
