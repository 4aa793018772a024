package com.bridato.syncdrive.android.ui.p2p.activities;

/**
 * Where a Wi-Fi join started by the retrieving screens stands, as the supplicant reports it.
 */
public enum MctContentRetrievingAbstractActivity$ConnectionState {
    IDLE, CONNECTING, AUTHENTICATING, CONNECTED, DISCONNECTED
}
