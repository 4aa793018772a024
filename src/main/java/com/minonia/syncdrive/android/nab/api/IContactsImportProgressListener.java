package com.minonia.syncdrive.android.nab.api;

/**
 * Hears each contact a SIM import sends.
 */
public interface IContactsImportProgressListener
{
    public void onProgress( long total, long position, String displayName );
}
