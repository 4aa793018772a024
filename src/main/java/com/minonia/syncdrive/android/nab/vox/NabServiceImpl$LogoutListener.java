/*
 * Reports the end of a logout started by NabServiceImpl.logout. It registers with the user
 * directory on construction and turns a LOGOUT state into an OperationResult for the owner's
 * pending observer, with code 0 for NO_ERROR and 3 otherwise, then clears that observer; other
 * states are only logged.
 */
package com.minonia.syncdrive.android.nab.vox;

import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.vallevel.api.userdirectory.UserDirectoryRetCode;
import com.vallevel.api.userdirectory.UserState;
import com.vallevel.api.userdirectory.UserStateKey;
import com.minonia.syncdrive.android.nab.api.OperationResult;

import java.util.Map;

class NabServiceImpl$LogoutListener extends CoreServiceListener
        implements UserDirectoryObserver
{
    final NabServiceImpl owner;

    public NabServiceImpl$LogoutListener(NabServiceImpl nabservice)
    {
        super(nabservice.log, nabservice.sdkAccess);
        this.owner = nabservice;
        register( this );
    }

    @Override
    public void onUserState( UserState userState, Map<UserStateKey, Object> userStateInfo )
    {
        owner.log.debug( owner.TAG, "onUserState, state = " + userState );
        if( userState == UserState.LOGOUT )
        {
            if( owner.observer != null )
            {
                // Requires userStateInfo to be non-null and to hold an ERROR_CODE entry; if either
                // is missing a NullPointerException is thrown here.
                UserDirectoryRetCode error = (UserDirectoryRetCode) userStateInfo
                        .get( UserStateKey.ERROR_CODE );
                OperationResult result = new OperationResult();
                if( error.equals( UserDirectoryRetCode.NO_ERROR ) )
                {
                    result.setResultCode( 0 );
                }
                else
                {
                    owner.log.debug( owner.TAG, "Logout, error = " + error );
                    result.setResultCode( 3 );
                }
                owner.observer.onEnd( result );
                owner.observer = null;
            }
        }

    }
}
