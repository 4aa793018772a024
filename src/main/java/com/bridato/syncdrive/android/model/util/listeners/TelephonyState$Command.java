package com.bridato.syncdrive.android.model.util.listeners;

/**
 * The changes TelephonyState sends its listeners.
 */
enum TelephonyState$Command {
    CALL,
    ROAMING
}
