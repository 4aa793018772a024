/*
 * Told by NabManager when a login attempt ends; registrations then lapse.
 */
package com.minonia.syncdrive.android.nab;

public interface NabManager$AuthListener {

    void onAuthFinished();
}
