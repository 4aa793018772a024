/*
 * Declares the operations a NAB service offers: connect and disconnect a session, hand out its
 * remote access, synchronization and push notification parts, and start login, logout and SIM
 * import, each of which reports completion through an IOperationObserver.
 */
package com.minonia.syncdrive.android.nab.api;

import android.content.Context;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.minonia.util.Log;

import java.util.Map;

public interface NabServiceApi
{
    public void connect(Context context, Log log, IOperationObserver observer) throws NabException;

    public void disconnect();

    public RemoteAccessApi getRemoteAccess();

    public SynchronizationApi getSynchronization();

    public PushNotificationApi getPushNotification();

    /**
     * In the shown implementation the outcome arrives through the observer and the returned value
     * is null.
     */
    public OperationResult login( Map<String, Object> parameters, IOperationObserver observer )
            throws NabException;

    public void logout( Map<String, Object> parameters, IOperationObserver observer ) throws NabException;

    public void importSim( Map<String, Object> parameters, IContactsImportProgressListener progressListener,
            IOperationObserver observer );
}
