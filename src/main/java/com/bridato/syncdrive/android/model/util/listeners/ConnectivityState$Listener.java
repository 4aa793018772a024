package com.bridato.syncdrive.android.model.util.listeners;

/**
 * Told when a network connects (with its ConnectivityManager type) or none is left.
 */
public interface ConnectivityState$Listener extends AbstractStateReceiver$StateListener {

    void onConnected(int networkType);

    void onDisconnected();
}
