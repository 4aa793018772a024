/*
 * Turns queued intents into running requests. myAddRequest writes the operation's row in the
 * requests table, then launch builds a RequestManager$RunnableRequest and runs it on the default
 * or the long-running fixed thread pool. Each launched operation keeps a handle holding its intent
 * in handles, and its running connector in _ongoingConnectors. Both maps are keyed by operation id
 * and guarded by their own monitors. When an operation ends, both entries are dropped, and a
 * communication failure is launched again with one more attempt while the retry policy allows it.
 * Extra headers persist in a private preferences file and are reloaded on construction.
 */
package com.vallevel.service.request;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.httpclient.IHttpClientFactory;
import com.vallevel.service.impl.BAbstractDatabaseComponent;
import com.vallevel.tools.SharedPreferencesManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the requests queued through its share object: each intent becomes a row of the requests
 * table and a connector run on one of two thread pools (default and long-running).
 */
public class RequestManager
{
    static final boolean LOCAL_DEBUG = true;

    private static final String PREFS_FILE = "requestmanagerprefsfile";
    private static final String PREF_HEADER = "header.";

    final Context _context;
    String _serviceUrl;
    int _connectionTimeout = 30000;
    int _longConnectionTimeout = 120000;
    int _defaultPoolLength = 4;
    int _longRunningTaskPoolLength = 2;
    float[] _thumbnailSize = new float[] { 96, 96 };
    IHttpClientFactory _iHttpFactory;
    final ICredentialsShareObject _credentialsShareObject;
    final IPhoneStateShareObject _phoneStateShareObject;
    final INetworkShareObject _networkShareObject;
    boolean _bForceBasicAuthentication;
    Map<String, String> _headers = new HashMap<String, String>();
    /**
     * Connectors still running, keyed by operation id. This class reads and changes the map under
     * its own lock, so cancel and removal see the same entries.
     */
    final Map<Integer, BAbstractRequestConnector> _ongoingConnectors = new HashMap<Integer, BAbstractRequestConnector>();

    /**
     * The handle of each launched operation. It is replaced on each retry, removed when the
     * operation ends, and guarded by its own monitor.
     */
    private final Map<Integer, RequestManager$TRequestHandle> handles = new HashMap<Integer, RequestManager$TRequestHandle>();
    private final ExecutorService defaultPool;
    private final ExecutorService longRunningPool;
    private final RequestManager$RequestManagerShareObject shareObject;

    public RequestManager(Context context, ICredentialsShareObject credentials, IPhoneStateShareObject phoneState, INetworkShareObject network)
    {
        _context = context;
        // The requests table's URI needs the core database's authority before its provider runs.
        BAbstractDatabaseComponent.initProviderAuthorities(context);
        _credentialsShareObject = credentials;
        _phoneStateShareObject = phoneState;
        _networkShareObject = network;
        // Field initialisers have already run, so the pools get 4 and 2 threads. Changing the
        // length fields later does not resize them.
        defaultPool = Executors.newFixedThreadPool(_defaultPoolLength);
        longRunningPool = Executors.newFixedThreadPool(_longRunningTaskPoolLength);
        // The headers saveSpecificHeaders kept.
        for (Map.Entry<String, ?> entry : context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getAll().entrySet())
        {
            // Only keys with the header. prefix are headers, e.g. header.Accept becomes Accept.
            // Values are cast to String, as saveSpecificHeaders writes them.
            if (entry.getKey().startsWith(PREF_HEADER))
                _headers.put(entry.getKey().substring(PREF_HEADER.length()), (String) entry.getValue());
        }
        shareObject = new RequestManager$RequestManagerShareObject(this, "RequestManager", this);
    }

    public RequestManager$RequestManagerShareObject getShareObject()
    {
        return shareObject;
    }

    /**
     * Queues the request of the intent: its row, then its connector on a pool.
     */
    Uri myAddRequest(Intent a_Intent)
    {
        // The row is written before launch, so a result the request records has a row to update;
        // setRequestResponse only notifies when a row changed.
        TRequestData data = new TRequestData(a_Intent);
        Uri uri = RequestTools.insertRequest(_context, data.OperationId, data.RequestType);
        launch(a_Intent, 0);
        return uri;
    }

    private void launch(Intent intent, int attempts)
    {
        TRequestData data = new TRequestData(intent);
        RequestManager$RunnableRequest runnable = new RequestManager$RunnableRequest(this, shareObject, data, attempts);
        // A request that cannot be initialised is not run. Its row gets status -2 and error type
        // 10 at once, which notifies the helper.
        if (!runnable.initialise())
        {
            RequestTools.setRequestResponse(_context, data.OperationId, -2, null, 10, attempts);
            return;
        }
        // The intent is kept on the handle so addRetryOperation can launch the same request again.
        runnable.getHandle()._intent = intent;
        synchronized (handles)
        {
            handles.put(data.OperationId, runnable.getHandle());
        }
        (runnable._threadPoolClass == 0 ? defaultPool : longRunningPool).execute(runnable);
    }

    void myDeleteRequest(Intent a_Intent)
    {
        // Cancelling first stops a running connector before its row is deleted by operation id.
        myCancelRequest(a_Intent);
        TRequestData data = new TRequestData(a_Intent);
        _context.getContentResolver().delete(ContentUris.withAppendedId(RequestTools.getContentUri(), data.OperationId), null, null);
    }

    void myCancelRequest(Intent a_Intent)
    {
        TRequestData data = new TRequestData(a_Intent);
        BAbstractRequestConnector connector;
        synchronized (_ongoingConnectors)
        {
            // The connector is looked up under the lock but cancelled outside it. With no
            // connector the operation is not running and nothing is cancelled.
            connector = _ongoingConnectors.get(data.OperationId);
        }
        if (connector != null)
            connector.cancel();
    }

    void myOperationRemoved(int a_OperationId)
    {
        synchronized (_ongoingConnectors)
        {
            _ongoingConnectors.remove(a_OperationId);
            dumpOngoingConnectors("operation " + a_OperationId + " removed");
        }
        synchronized (handles)
        {
            handles.remove(a_OperationId);
        }
    }

    /**
     * The operation's connector is done. A communication failure (26) is played again while the
     * operation's retry policy allows it; true then.
     */
    boolean myOperationEnded(int a_OperationId, int a_Result)
    {
        RequestManager$TRequestHandle handle;
        synchronized (handles)
        {
            // The handle must be read before myOperationRemoved drops it, since the retry needs
            // its intent and attempt count.
            handle = handles.get(a_OperationId);
        }
        myOperationRemoved(a_OperationId);
        // Any other result, or an operation with no handle, ends without a retry and returns
        // false.
        return a_Result == 26 && handle != null && addRetryOperation(handle, a_Result);
    }

    /**
     * Forgets the credentials after the server refused them.
     */
    void myResetAuthenticatorCookie()
    {
        // Passing four nulls forgets the stored login, password, msisdn and token, as
        // ICredentialsShareObject.saveCookie defines.
        if (_credentialsShareObject != null)
            _credentialsShareObject.saveCookie(null, null, null, null);
    }

    /**
     * Keeps the extra headers sent with every request for the next runs.
     */
    void saveSpecificHeaders()
    {
        SharedPreferencesManager prefs = new SharedPreferencesManager(_context, PREFS_FILE);
        // The whole file is cleared first, so headers removed from _headers also leave storage;
        // the file holds only headers.
        prefs.clear();
        if (_headers != null)
        {
            for (Map.Entry<String, String> header : _headers.entrySet())
                prefs.putString(PREF_HEADER + header.getKey(), header.getValue());
        }
        prefs.commit();
    }

    /**
     * 0 when a request may go out; 20 (network error) when the phone has no connection.
     */
    int canLaunchRequest()
    {
        // With no phone-state object, a request is always allowed.
        if (_phoneStateShareObject != null && !_phoneStateShareObject.isConnected())
            return 20;
        return 0;
    }

    /**
     * Plays the operation again when its retry policy allows one more attempt.
     */
    boolean addRetryOperation(RequestManager$TRequestHandle a_Handle, int a_Error)
    {
        // Compares the handle's attempt count with its policy, and the relaunch passes one more
        // attempt. E.g. with policy 2, a handle at 0 or 1 is played again and one at 2 is not.
        if (a_Handle._nbAttempts >= a_Handle._retryPolicy)
            return false;
        launch(a_Handle._intent, a_Handle._nbAttempts + 1);
        return true;
    }

    void dumpOngoingConnectors(String a_Message)
    {
        // Logs only when both debug flags are on. myOperationRemoved calls this while holding the
        // _ongoingConnectors lock.
        if (LOCAL_DEBUG && CoreConfig.DEBUG)
            Log.d(CoreConfig.LOG_TAG, "RequestManager - " + a_Message + " - ongoing operations: " + _ongoingConnectors.keySet());
    }
}
