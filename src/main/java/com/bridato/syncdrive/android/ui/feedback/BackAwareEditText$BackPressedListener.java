/*
 * Callback for a back-key release seen by BackAwareEditText.
 */
package com.bridato.syncdrive.android.ui.feedback;

public interface BackAwareEditText$BackPressedListener {
    void onBackPressed();
}
