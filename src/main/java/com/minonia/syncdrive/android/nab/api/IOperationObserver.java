package com.minonia.syncdrive.android.nab.api;

/**
 * Hears the end of an asynchronous NAB operation, once.
 */
public interface IOperationObserver
{
    public void onEnd( OperationResult result );
}
