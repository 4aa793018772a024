package com.bridato.syncdrive.android.model.util.listeners;

/**
 * The changes ConnectivityState sends its listeners.
 */
enum ConnectivityState$Command {
    CONNECTED,
    DISCONNECTED
}
