/*
 * Wraps registering and unregistering a UserDirectoryObserver with the user directory reached
 * through SdkAccess, logging any UserDirectoryException instead of passing it on; the login and
 * logout listeners extend it and register themselves from their constructors.
 */
package com.minonia.syncdrive.android.nab.vox;

import com.vallevel.api.userdirectory.UserDirectoryException;
import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.minonia.util.Log;

public class CoreServiceListener
{
    private static final String TAG = CoreServiceListener.class.getSimpleName();
    private Log log = null;
    private SdkAccess sdkAccess = null;

    public CoreServiceListener( Log log, SdkAccess access )
    {
        this.log = log;
        sdkAccess = access;
    }

    public final void register( UserDirectoryObserver observer )
    {
        log.debug( TAG, "register" );
        try
        {
            // A failed registration is only logged, so the observer receives no user states and
            // the caller is not told.
            sdkAccess.getUserDirectory().registerObserver( observer );
        }
        catch( UserDirectoryException e )
        {
            log.debug( TAG, "register", e );
        }
    }

    public final void unregister( UserDirectoryObserver observer )
    {
        log.debug( TAG, "unregister" );
        try
        {
            sdkAccess.getUserDirectory().unregisterObserver( observer );
        }
        catch( UserDirectoryException e )
        {
            log.debug( TAG, "unregister", e );
        }
    }
}
