package com.bridato.syncdrive.android.ui.gui.fragments;

import android.os.Bundle;

/**
 * A screen whose fragments move it on: replaceFragment shows the fragment the extras name, or with
 * null extras ends the screen.
 */
public interface FragmentsReplaceableInterface {

    void replaceFragment(Bundle extras);
}
