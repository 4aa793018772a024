/*
 * Tracks two telephony flags, whether a call is in progress and a roaming flag, and broadcasts
 * their changes to listeners through the base receiver. listen seeds both flags from
 * TelephonyManager and registers for phone-state and service-state broadcasts; forget unregisters.
 * onReceive re-reads the flag matching each broadcast, stores it and notifies only when it differs
 * from the stored value. isRoaming exposes the stored roaming flag to other code.
 */
package com.bridato.syncdrive.android.model.util.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.bridato.syncdrive.android.model.transport.UploadQueueState;
import com.minonia.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TelephonyState extends AbstractStateReceiver {
    private final TelephonyManager mTelephonyManager;
    private final Context context;
    private final UploadQueueState mUploadQueueState;
    /**
     * True only when the upload queue's roaming check is enabled and the network reports roaming,
     * as computed by isRoamingAllowed.
     */
    private boolean roaming;
    /**
     * True when the call state is anything other than 0.
     */
    private boolean calling;

    @Inject
    public TelephonyState(Context args, Log log, TelephonyManager mTelephonyManager, UploadQueueState mUploadQueueState) {
        super(log);
        this.log.debug("cloud.util.listeners.TelephonyState", "TelephonyState()");
        this.context = args;
        this.mTelephonyManager = mTelephonyManager;
        this.mUploadQueueState = mUploadQueueState;
    }

    public final void listen() {
        boolean z = true;
        this.log.debug("cloud.util.listeners.TelephonyState", "listen()");
        // Without a TelephonyManager both flags keep their default false.
        if (this.mTelephonyManager != null) {
            if (this.mTelephonyManager.getCallState() == 0) {
                z = false;
            }
            this.calling = z;
        }
        if (this.mTelephonyManager != null) {
            this.roaming = isRoamingAllowed(this.mTelephonyManager.isNetworkRoaming());
        }
        IntentFilter intentFilter = new IntentFilter("android.intent.action.PHONE_STATE");
        intentFilter.addAction("android.intent.action.SERVICE_STATE");
        this.context.registerReceiver(this, intentFilter);
    }

    private boolean isRoamingAllowed(boolean isRoaming) {
        // While the roaming check is disabled this is false whatever the network reports, so the
        // stored roaming flag stays false and no ROAMING change is sent.
        return this.mUploadQueueState.isRoamingCheckEnabled() && isRoaming;
    }

    public final void forget() {
        this.log.debug("cloud.util.listeners.TelephonyState", "forget()");
        this.context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        this.log.debug("cloud.util.listeners.TelephonyState", "> onReceive(%s)", action);
        if (action.equals("android.intent.action.PHONE_STATE")) {
            boolean isCalling = this.mTelephonyManager.getCallState() != 0;
            // Example: stored false and a non-zero call state gives true, so calling becomes true
            // and CALL with true is sent; a second PHONE_STATE while still non-zero sends nothing.
            if (isCalling != this.calling) {
                this.log.debug("cloud.util.listeners.TelephonyState",
                        "mCalling = %b-->%b", Boolean.valueOf(this.calling), Boolean.valueOf(isCalling));
                this.calling = isCalling;
                notifyListeners(TelephonyState$Command.CALL, Boolean.valueOf(isCalling));
            }
        } else if ("android.intent.action.SERVICE_STATE".equals(action)) {
            boolean b = true;
            boolean isRoaming = isRoamingAllowed(this.mTelephonyManager.isNetworkRoaming());
            // b ends up true only when the newly computed value differs from the stored one.
            if (isRoaming == this.roaming) {
                b = false;
            }
            if (b) {
                this.roaming = isRoaming;
                notifyListeners(TelephonyState$Command.ROAMING, Boolean.valueOf(isRoaming));
            }
        }
        this.log.debug("cloud.util.listeners.TelephonyState", "< onReceive()");
    }

    @Override
    protected final void notifyListener(AbstractStateReceiver$StateListener listener) {
    }

    public final boolean isRoaming() {
        return this.roaming;
    }

    @Override
    protected final void dispatchCommand(AbstractStateReceiver$StateListener listener, Object cmdObj, Object argObj) {
        if (argObj != null) {
            ((Boolean) argObj).booleanValue();
            switch ((TelephonyState$Command) cmdObj) {
                case ROAMING:
                case CALL:
                default:
                    break;
            }
        }
    }
}
