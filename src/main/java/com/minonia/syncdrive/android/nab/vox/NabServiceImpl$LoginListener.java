/*
 * Completes the login started by NabServiceImpl.login and registers itself with the user directory
 * on construction. When SET_AUTHENTICATION succeeds it calls login on the directory, and the later
 * LOGIN state is mapped to an OperationResult for the owner's pending observer. A failed
 * SET_AUTHENTICATION ends the operation with code 3 instead. The observer field is shared with
 * NabServiceImpl and cleared after each report.
 */
package com.minonia.syncdrive.android.nab.vox;

import com.vallevel.api.userdirectory.UserDirectoryException;
import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.vallevel.api.userdirectory.UserDirectoryRetCode;
import com.vallevel.api.userdirectory.UserState;
import com.vallevel.api.userdirectory.UserStateKey;
import com.minonia.syncdrive.android.nab.api.OperationResult;

import java.util.Map;

class NabServiceImpl$LoginListener extends CoreServiceListener
        implements UserDirectoryObserver
{
    final NabServiceImpl owner;

    public NabServiceImpl$LoginListener(NabServiceImpl nabservice)
    {
        super(nabservice.log, nabservice.sdkAccess);
        this.owner = nabservice;
        register( this );
    }

    @Override
    public void onUserState( UserState userState, Map<UserStateKey, Object> userStateInfo )
    {
        owner.log.debug( owner.TAG, "onUserState, state = " + userState );
        UserDirectoryRetCode error = null;
        // States other than SET_AUTHENTICATION and LOGIN are logged and otherwise ignored.
        if( userState == UserState.SET_AUTHENTICATION )
        {
            // Authentication counts as set only when ERROR_CODE is present and equals NO_ERROR; a
            // null map or a missing key counts as failure.
            boolean authenticationSet = false;
            if( userStateInfo != null && userStateInfo.containsKey( UserStateKey.ERROR_CODE ) )
            {
                error = (UserDirectoryRetCode) userStateInfo.get( UserStateKey.ERROR_CODE );
                if( error.equals( UserDirectoryRetCode.NO_ERROR ) )
                {
                    authenticationSet = true;
                }
            }
            if( authenticationSet )
            {
                try
                {
                    owner.sdkAccess.getUserDirectory().login();
                    // Returning here leaves the observer pending; the outcome comes later with the
                    // LOGIN state.
                    return;
                }
                catch( UserDirectoryException e )
                {
                    owner.log.debug( owner.TAG, "setAuthentication", e );
                }
            }
            // if observer, then stop login process
            if( owner.observer != null )
            {
                // Reached both when authentication was not set and when login() threw; in either
                // case the caller gets code 3.
                owner.log.error( owner.TAG, "setAuthentication failed" );
                OperationResult result = new OperationResult();
                result.setResultCode( 3 );
                owner.observer.onEnd( result );
                owner.observer = null;
            }
        }
        else if( userState == UserState.LOGIN )
        {
            OperationResult result = new OperationResult();
            // Code 3 is the default and stays in place when the map or its ERROR_CODE entry is
            // missing.
            result.setResultCode( 3 );
            if( userStateInfo != null && userStateInfo.containsKey( UserStateKey.ERROR_CODE ))
            {
                error = (UserDirectoryRetCode) userStateInfo.get( UserStateKey.ERROR_CODE );
                if( error.equals( UserDirectoryRetCode.NO_ERROR ) )
                {
                    result.setResultCode( 0 );
                }
                else
                {
                    owner.log.debug( owner.TAG, "login cannot start, error = " + error );
                    int errorCode = 3;
                    // ERROR_TOO_MANY_DEVICES maps to 4; every other error keeps 3.
                    switch( error )
                    {
                    case NO_ERROR:
                        errorCode = 0;
                        break;
                    case ERROR_TOO_MANY_DEVICES:
                        errorCode = 4;
                        break;
                    default:
                        break;
                    }
                    result.setResultCode( errorCode );
                }
            }

            if( owner.observer != null )
            {
                owner.observer.onEnd( result );
                owner.observer = null;
            }
        }
    }
}
