package com.bridato.syncdrive.android.model.application;

/**
 * Marks the classes that handle the app's errors (the application and the transfer screens).
 */
public interface ErrorListener {
}
