package com.bridato.syncdrive.android.model;

/**
 * Marks the screens that share the app's constants; none is read through it yet.
 */
public interface Constants {
}
