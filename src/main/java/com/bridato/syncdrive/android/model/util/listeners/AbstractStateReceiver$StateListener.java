/*
 * Listener contract; isListening decides whether a listener receives state deliveries.
 */
package com.bridato.syncdrive.android.model.util.listeners;

public interface AbstractStateReceiver$StateListener {
    boolean isListening();
}
