/*
 * Builds one API object per ApiInstanceKey on first request, caches it, and tracks whether the
 * device service runs, notifying ServiceObservers on each change. start sends an Intent whose
 * ResultReceiver feeds onServiceState. That method and registerServiceObserver share
 * serviceStarted and the observer list under this object's lock but call observers outside it.
 * getInstance returns the same cached object for a key on every later call.
 */
package com.vallevel.api.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.vallevel.api.ApiException;
import com.vallevel.api.ApiInstance;
import com.vallevel.api.ApiInstanceKey;
import com.vallevel.api.contactsimport.ContactsImportException;
import com.vallevel.api.contactsimport.ContactsImportFactory;
import com.vallevel.api.pushnotification.impl.PushNotificationImpl;
import com.vallevel.api.sync.launcher.ServiceObserver;
import com.vallevel.api.sync.launcher.impl.SyncLauncherImpl;
import com.vallevel.service.remoteaccess.RemoteAccessManager;
import com.vallevel.service.userdirectory.UserDirectoryManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The app's SDK instance: starts the SDK's DeviceService with the service-factory and account
 * configurations, tells its observers when the service reports back (started) or is destroyed
 * (stopped), and holds one object per API: the user directory and remote access managers, the
 * contacts import of the account configuration, and the push and sync engine stand-ins.
 */
public class ApiInstanceImpl implements ApiInstance
{
    private final Context context;
    private final int serviceFactoryId;
    private final int accountId;
    private final List<ServiceObserver> observers = new ArrayList<ServiceObserver>();
    private final Map<ApiInstanceKey, Object> instances = new EnumMap<ApiInstanceKey, Object>(ApiInstanceKey.class);
    /**
     * Set only by onServiceState; start does not set it, so each start call made before the first
     * result arrives sends another Intent.
     */
    private boolean serviceStarted;

    public ApiInstanceImpl(Context context, int serviceFactoryId, int accountId)
    {
        this.context = context;
        this.serviceFactoryId = serviceFactoryId;
        this.accountId = accountId;
    }

    /**
     * Starts DeviceService unless it has reported it runs; its result codes 1 and 2 (command
     * handled) mean started, 3 (destroyed) stopped.
     */
    public synchronized void start()
    {
        if (serviceStarted)
        {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(context, "com.vallevel.service.DeviceService");
        intent.putExtra("service.factory.id", serviceFactoryId);
        intent.putExtra("account.id", accountId);
        intent.putExtra("com.vallevel.service.name", "root");
        // With a null Handler, the receiver runs on whatever thread delivers the result, so
        // onServiceState may run on a thread other than the caller of start; it takes this
        // object's lock before touching shared state.
        intent.putExtra("resultreceiver", new ResultReceiver(null)
        {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData)
            {
                // Any other result code is ignored.
                if (resultCode == 1 || resultCode == 2)
                {
                    onServiceState(true);
                }
                else if (resultCode == 3)
                {
                    onServiceState(false);
                }
            }
        });
        context.startService(intent);
    }

    private void onServiceState(boolean started)
    {
        List<ServiceObserver> targets;
        synchronized (this)
        {
            // A repeated report of the same state is dropped, so observers hear each change once;
            // codes 1 and then 2 give a single onServiceStarted.
            if (serviceStarted == started)
            {
                return;
            }
            serviceStarted = started;
            // Copied under the lock and notified outside it, so an observer may call register or
            // unregister from its callback.
            targets = new ArrayList<ServiceObserver>(observers);
        }
        for (ServiceObserver observer : targets)
        {
            if (started)
            {
                observer.onServiceStarted();
            }
            else
            {
                observer.onServiceStopped();
            }
        }
    }

    /**
     * An observer registered once the service runs hears onServiceStarted at once.
     */
    @Override
    public void registerServiceObserver(ServiceObserver observer) throws ApiException
    {
        boolean started;
        synchronized (this)
        {
            // Registering an observer already in the list adds no duplicate.
            if (!observers.contains(observer))
            {
                observers.add(observer);
            }
            // Read under the same lock as the add; the immediate onServiceStarted is then called
            // outside the lock.
            started = serviceStarted;
        }
        if (started)
        {
            observer.onServiceStarted();
        }
    }

    @Override
    public synchronized void unregisterServiceObserver(ServiceObserver observer) throws ApiException
    {
        observers.remove(observer);
    }

    /**
     * The REMOTE_ACCESS case calls getInstance(USER_DIRECTORY) on the same thread, and because
     * intrinsic locks are reentrant it re-enters this monitor. The remote access manager therefore
     * shares the cached user directory's request manager, and asking for REMOTE_ACCESS first also
     * creates and caches USER_DIRECTORY.
     */
    public synchronized Object getInstance(ApiInstanceKey key) throws ApiException
    {
        Object instance = instances.get(key);
        if (instance == null)
        {
            switch (key)
            {
            case USER_DIRECTORY:
                instance = new UserDirectoryManager(context);
                break;
            case REMOTE_ACCESS:
                instance = new RemoteAccessManager(context, ((UserDirectoryManager) getInstance(ApiInstanceKey.USER_DIRECTORY)).getRequestManager());
                break;
            case PUSH_NOTIFICATION:
                instance = new PushNotificationImpl();
                break;
            case CONTACTS_IMPORT:
                try
                {
                    instance = ContactsImportFactory.createInstance(context, accountId);
                }
                catch (ContactsImportException e)
                {
                    // Thrown before the put, so nothing is cached and the next call tries again.
                    throw new ApiException("No contacts import", e);
                }
                break;
            // Every key not listed above gets a SyncLauncherImpl.
            default:
                instance = new SyncLauncherImpl();
                break;
            }
            // The instance is never null here, so each key is built at most once.
            instances.put(key, instance);
        }
        return instance;
    }
}
