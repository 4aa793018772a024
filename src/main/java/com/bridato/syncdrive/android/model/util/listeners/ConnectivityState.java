/*
 * Tracks whether the device has a connected active network and of which type, and broadcasts
 * changes to registered listeners. listen seeds lastNetworkType from the current active network
 * and registers for connectivity-change broadcasts; forget unregisters, so the two are paired.
 * Each broadcast in onReceive resolves the current network, compares its type with lastNetworkType
 * and notifies listeners through the base class only on a change. notifyListener replays the
 * stored state to a newly added listener, while dispatchCommand turns a broadcast command into an
 * onConnected or onDisconnected call.
 */
package com.bridato.syncdrive.android.model.util.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.minonia.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ConnectivityState extends AbstractStateReceiver {
    private final ConnectivityManager mConnectivityManager;
    private final Context context;
    /**
     * Type of the last connected network, or -1 while disconnected or unknown; it is the only
     * mutable state, shared by onReceive and notifyListener.
     */
    private int lastNetworkType;

    @Inject
    public ConnectivityState(Context args, Log log, ConnectivityManager connectivityManager) {
        super(log);
        // Starting at -1 means a listener added before any network is seen is told onDisconnected.
        this.lastNetworkType = -1;
        this.log.debug("cloud.util.listeners.ConnectivityState", "ConnectivityState()");
        this.context = args;
        this.mConnectivityManager = connectivityManager;
    }

    public final void listen() {
        this.log.debug("cloud.util.listeners.ConnectivityState", "listen()");
        // Only a connected active network sets the type; otherwise the stored value is left as it
        // was.
        if (this.mConnectivityManager != null) {
            NetworkInfo networkInfo = this.mConnectivityManager.getActiveNetworkInfo();
            if (!(networkInfo == null || !networkInfo.isConnected())) {
                this.lastNetworkType = networkInfo.getType();
            }
        }
        this.context.registerReceiver(this, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    public final void forget() {
        this.log.debug("cloud.util.listeners.ConnectivityState", "forget()");
        this.context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        this.log.debug("cloud.util.listeners.ConnectivityState", "> onReceive(%s)", action);
        if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            NetworkInfo networkInfo;
            int activeNetworkType;
            // From API level 14 the manager is asked directly; older levels read the network info
            // carried in the broadcast extra.
            if (Build.VERSION.SDK_INT >= 14) {
                networkInfo = this.mConnectivityManager.getActiveNetworkInfo();
            } else {
                networkInfo = (NetworkInfo)intent
                        .getParcelableExtra("networkInfo");
            }
            if (networkInfo == null) {
                this.log.debug("cloud.util.listeners.ConnectivityState", "0, networkInfo==null");
            } else {
                this.log.debug("cloud.util.listeners.ConnectivityState",
                        "0, networkInfo.type=%d, networkInfo.state=%s", Integer.valueOf(networkInfo.getType()),
                        networkInfo.getState());
            }
            // If the first lookup yields nothing connected, the manager is queried once more
            // before disconnection is declared.
            if (networkInfo == null || !networkInfo.isConnected()) {
                networkInfo = this.mConnectivityManager.getActiveNetworkInfo();
                if (networkInfo == null) {
                    this.log.debug("cloud.util.listeners.ConnectivityState",
                            "1, networkInfo==null");
                } else {
                    this.log.debug("cloud.util.listeners.ConnectivityState",
                            "1, networkInfo.type=%d, networkInfo.state=%s",
                            Integer.valueOf(networkInfo.getType()), networkInfo.getState());
                }
            }
            // Disconnection is broadcast on every such event, even when the type is already -1,
            // since no comparison guards this branch.
            if (networkInfo == null || !networkInfo.isConnected()) {
                this.log.debug("cloud.util.listeners.ConnectivityState",
                        "network change: %d--> -1", Integer.valueOf(this.lastNetworkType));
                this.lastNetworkType = -1;
                notifyListeners(ConnectivityState$Command.DISCONNECTED, null);
            } else {
                activeNetworkType = networkInfo.getType();
                this.log.debug("cloud.util.listeners.ConnectivityState",
                        "activeNetworkType=%d", Integer.valueOf(activeNetworkType));
                // Example: stored type 1 and a broadcast reporting type 1 again notifies nobody; a
                // switch to 0 stores 0 and sends CONNECTED with 0.
                if (this.lastNetworkType != activeNetworkType) {
                    this.log.debug("cloud.util.listeners.ConnectivityState",
                            "network change: %d-->%d", Integer.valueOf(this.lastNetworkType), Integer
                                    .valueOf(activeNetworkType));
                    this.lastNetworkType = activeNetworkType;
                    notifyListeners(ConnectivityState$Command.CONNECTED, Integer.valueOf(activeNetworkType));
                }
            }
        }
        this.log.debug("cloud.util.listeners.ConnectivityState", "< onReceive()");
    }

    @Override
    protected final void notifyListener(AbstractStateReceiver$StateListener listener) {
        // Any negative stored type counts as disconnected, matching the -1 sentinel.
        if (this.lastNetworkType < 0) {
            ((ConnectivityState$Listener)listener).onDisconnected();
        } else {
            ((ConnectivityState$Listener)listener).onConnected(this.lastNetworkType);
        }
    }

    @Override
    protected final void dispatchCommand(AbstractStateReceiver$StateListener listener, Object cmdObj, Object argObj) {
        switch ((ConnectivityState$Command) cmdObj) {
            case CONNECTED:
                // CONNECTED without an Integer argument delivers nothing; onReceive always passes
                // one.
                if (argObj != null) {
                    int value = ((Integer)argObj).intValue();
                    ((ConnectivityState$Listener)listener).onConnected(value);
                    return;
                }
                return;
            case DISCONNECTED:
                ((ConnectivityState$Listener)listener).onDisconnected();
                return;
        }
    }
}
