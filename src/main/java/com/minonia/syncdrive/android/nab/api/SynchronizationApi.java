package com.minonia.syncdrive.android.nab.api;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;

/**
 * Starts the contacts sync with the NAB server; the observer hears whether it started.
 */
public interface SynchronizationApi
{
    public void startSync( IOperationObserver observer ) throws NabException;
}
