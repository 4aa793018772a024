package com.minonia.syncdrive.android.nab.api;

/**
 * A sign-in done outside the app: where it sends the user, empty when none is needed.
 */
public interface NabExternalAuth
{
    public String getExternalLocation();
}
