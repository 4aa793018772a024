/*
 * Implements NabServiceApi over an SdkAccess created in connect, so connect must come before any
 * other call. Login, logout and SIM import each store the caller's IOperationObserver in the
 * shared observer field and create a listener that registers with the SDK, later reports the
 * outcome through that field and clears it. Because there is a single field, an operation started
 * before the previous one ends replaces its observer. The remote access, synchronization and push
 * notification objects are created on first request, and disconnect unregisters them together with
 * the current listener.
 */
package com.minonia.syncdrive.android.nab.vox;

import android.content.Context;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.vallevel.api.contactsimport.Account;
import com.vallevel.api.contactsimport.ContactsImport;
import com.vallevel.api.contactsimport.ContactsImportException;
import com.vallevel.api.userdirectory.AccountParameterKey;
import com.vallevel.api.userdirectory.UserDirectoryException;
import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.minonia.syncdrive.android.nab.api.IContactsImportProgressListener;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.NabServiceApi;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.syncdrive.android.nab.api.PushNotificationApi;
import com.minonia.syncdrive.android.nab.api.RemoteAccessApi;
import com.minonia.syncdrive.android.nab.api.SynchronizationApi;
import com.minonia.util.Log;

import java.util.HashMap;
import java.util.Map;

public class NabServiceImpl implements NabServiceApi
{
    /**
     * These fields are package-visible so the listener classes can reach the SDK, the log and the
     * pending observer through their owner reference.
     */
    SdkAccess sdkAccess = null;
    Log log = null;
    IOperationObserver observer;
    /**
     * Holds only the most recent login or logout listener; the import listener is not kept here.
     */
    private CoreServiceListener listener = null;
    private RemoteAccessImpl remoteAccess = null;
    private PushNotificationImpl pushNotification = null;
    private SynchronizationImpl synchronization = null;

    private Context context = null;

    static final String TAG = NabServiceImpl.class.getSimpleName();

    @Override
    public void connect( Context context, Log log, IOperationObserver observer )
    {
        log.debug( TAG, "connect" );
        this.context = context;
        this.log = log;
        // The observer given to connect goes to SdkAccess.init and is not stored in the observer
        // field used by the other operations.
        sdkAccess = new SdkAccess( context, this.log );
        sdkAccess.init( observer );
    }

    @Override
    public void disconnect()
    {
        // Clearing the observer first means any listener callback that arrives during teardown has
        // no one to report to.
        log.debug( TAG, "disconnect" );
        observer = null;
        if( listener != null )
        {
            // The cast holds because listener is only ever assigned a LoginListener or a
            // LogoutListener, and both are UserDirectoryObservers.
            listener.unregister( (UserDirectoryObserver) listener );
            listener = null;
        }
        if( synchronization != null )
        {
            synchronization.unregister();
        }
        if( remoteAccess != null )
        {
            remoteAccess.unregister();
        }
        if(pushNotification != null){
            pushNotification.unregister();
        }
        if( sdkAccess != null )
        {
            // The SDK instance is closed last, after the listener and the sub-objects have
            // unregistered from it.
            sdkAccess.closeSdkInstance();
        }
    }

    @Override
    public RemoteAccessApi getRemoteAccess()
    {
        if( remoteAccess == null )
        {
            // Built on the first call with the current log and sdkAccess, so a call made before
            // connect captures null for both.
            remoteAccess = new RemoteAccessImpl( log, sdkAccess );
        }
        return remoteAccess;
    }

    @Override
    public SynchronizationApi getSynchronization()
    {
        if( synchronization == null )
        {
            synchronization = new SynchronizationImpl( context, log, sdkAccess );
        }
        return synchronization;
    }

    @Override
    public PushNotificationApi getPushNotification()
    {
        if( pushNotification == null )
        {
            pushNotification = new PushNotificationImpl( log, sdkAccess );
        }
        return pushNotification;
    }

    @Override
    public void logout( Map<String, Object> parameter, IOperationObserver observer )
            throws NabException
    {

        try
        {
            // The observer and the listener are set before logout() is called, so the listener is
            // registered before the directory can report LOGOUT.
            this.observer = observer;
            listener = new NabServiceImpl$LogoutListener( this );
            sdkAccess.getUserDirectory().logout();
        }
        catch( UserDirectoryException e )
        {
            log.debug( TAG, "logout", e );
            this.observer = null;
            // On failure the pending observer is cleared and the error is rethrown wrapped in
            // NabException.
            throw new NabException( e );
        }
    }

    @Override
    public OperationResult login( Map<String, Object> parameter, IOperationObserver observer )
            throws NabException
    {
        // Maps the caller's nab_ keys onto AccountParameterKey; nab_http_headers is copied only
        // when present, while the other three are copied even when their value is null.
        Map<AccountParameterKey, Object> params = new HashMap<AccountParameterKey, Object>();
        if( parameter != null )
        {
            params.put( AccountParameterKey.AUTH_TOKEN, parameter.get("nab_auth_token") );
            params.put( AccountParameterKey.URL, parameter.get("nab_url") );
            params.put( AccountParameterKey.PUSH_TOKEN, parameter.get("nab_push_token") );
            if(parameter.containsKey("nab_http_headers")){
                params.put( AccountParameterKey.HTTP_HEADERS, parameter.get("nab_http_headers") );
            }
            log
                    .debug( TAG, "login, server url=" + parameter.get("nab_url") );
            try
            {
                this.observer = observer;
                listener = new NabServiceImpl$LoginListener( this );
                // An empty or absent nab_auth_token skips setAuthentication and logs in directly,
                // so only the LOGIN state completes the operation; otherwise the two-step path
                // through SET_AUTHENTICATION runs in the login listener.
                if((parameter != null) && (TextUtils.isEmpty((String)parameter.get("nab_auth_token")))){
                    sdkAccess.getUserDirectory().login();
                }else{
                    sdkAccess.getUserDirectory().setAuthentication(params);
                }
            }
            catch( UserDirectoryException e )
            {
                this.observer = null;
                log.debug( TAG, "login", e );
                throw new NabException( e );
            }
        }
        else
        {
            // A null parameter map starts nothing and the observer is never called.
            log.debug( TAG, "login, invalid parameter" );
        }
        // The outcome is delivered only through the observer; this method returns null on every
        // path that does not throw.
        return null;
    }

    @Override
    public void importSim( Map<String, Object> parameter,
            IContactsImportProgressListener progressListener, IOperationObserver observer )
    {
        ContactsImport contactImport = sdkAccess.getContactsImport();
        this.observer = observer;
        if( contactImport != null )
        {
            // registers itself as observer of the import
            new NabServiceImpl$ContactImportListener( this, progressListener );
            try
            {
                // Only the first account returned is checked: if it is the default it becomes the
                // destination, otherwise the operation ends at once with code 3. An empty list
                // skips the loop, and the import still runs.
                for( Account account : contactImport.getAccounts( 0, false ) )
                {
                    if( account.isDefault() )
                    {
                        contactImport.setDestinationAccount( account );
                        break;
                    }
                    else
                    {
                        // No default account: end the operation with a failure.
                        log.error( TAG, "No default account" );
                        OperationResult result = new OperationResult();
                        result.setResultCode( 3 );
                        if( this.observer != null )
                        {
                            this.observer.onEnd( result );
                            this.observer = null;
                        }
                        return;
                    }
                }

                // Import the contacts of the listed accounts.
                contactImport.importContactsFromAccounts( contactImport.getAccounts( 1 ), 2 );
            }
            catch( ContactsImportException e )
            {
                // On an import exception the operation ends with a failure.
                log.error( TAG, "ContactsImportException: " + e );
                // A synchronous import failure ends the operation here with code 3; normal
                // completion is reported by the import listener on END_IMPORT.
                OperationResult result = new OperationResult();
                result.setResultCode( 3 );
                if( this.observer != null )
                {
                    this.observer.onEnd( result );
                    this.observer = null;
                }
            }
        }
        else
        {
            // On this path no listener is created, and the stored observer receives no result.
            log.error( TAG, "Instance of contactsImport is null " );
        }
    }
}
