/*
 * Owns the login state for the NAB service and runs each service call through a new proxy from
 * getProxy, connected by connectProxy and disconnected when its work ends. On success, doAuth sets
 * authenticated, sends any deferred push token, initialises the sync manager and tells remote
 * access. ready is set once doAuth's login wait is over, even after failure or timeout, and
 * resetAuth clears both flags. Other threads learn that a login ended through auth listeners,
 * which notifyAuthListeners calls and then clears.
 */
package com.minonia.syncdrive.android.nab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.NabExternalAuth;
import com.minonia.syncdrive.android.nab.api.NabServiceApi;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint({"UseSparseArrays"})
public class NabManager {
    static final String TAG = NabManager.class.getSimpleName();

    boolean authenticated;
    // gcmRegistrationId holds the latest push token. pendingPushToken is true when a non-empty
    // token arrived before login, so doAuth sends it after a successful login.
    String gcmRegistrationId;
    boolean pendingPushToken;
    boolean ready;

    // Listeners waiting for a login to end. addAuthListener skips duplicates, and
    // notifyAuthListeners empties the list after calling each one.
    private ArrayList<NabManager$AuthListener> authListeners;

    private Context context;

    Log log;

    private NabServiceFactory serviceFactory;

    NabExternalAuth externalAuth;

    NabRemoteAccess remoteAccess;

    NabSyncManager syncManager;

    public NabManager(Context context, Log log, NabServiceFactory serviceFactory, NabExternalAuth externalAuth,
            NabRemoteAccess remoteAccess, NabSyncManager syncManager) {
        this.authListeners = new ArrayList<NabManager$AuthListener>();
        this.context = context;
        this.log = log;
        this.serviceFactory = serviceFactory;
        this.externalAuth = externalAuth;
        this.remoteAccess = remoteAccess;
        this.syncManager = syncManager;
    }

    // Logs in with authParams on a new proxy and blocks up to 30 seconds for the result. It
    // returns at once when already authenticated or when there is no service factory. A connect or
    // login NabException disconnects the proxy and is rethrown. A failed or timed-out login only
    // logs, disconnects and returns, leaving authenticated false but ready true.
    public final void doAuth(Map authParams) throws NabException {
        this.log.debug(TAG, "doAuth : ");
        if (this.authenticated) {
            this.log.debug(TAG, "doAuth already authenticated");
            return;
        }
        NabProxy proxy = getProxy();
        if (proxy == null) {
            this.log.debug(TAG, "doAuth, no service nab");
            return;
        }
        final NabManager$3 observer = new NabManager$3(this);
        try {
            connectProxy(proxy);
            NabServiceApi service = proxy.getService();
            service.login(authParams, observer);
        } catch (NabException e) {
            proxy.disconnect();
            throw e;
        }
        OperationResult loginResult;
        // The result is checked under the observer's lock because the login callback stores it
        // under that same lock, so a result that arrived early skips the wait.
        synchronized (observer) {
            try {
                if (observer.result == null) {
                    observer.wait(30000);
                }
            } catch (InterruptedException e) {
                this.log.debug(TAG, "doAuth", e, new Object[0]);
            }
            loginResult = observer.result;
        }
        this.ready = true;
        if (loginResult == null || loginResult.getResultCode() != 0) {
            this.log.error(TAG, "doAuth login failed");
            proxy.disconnect();
            return;
        }
        this.authenticated = true;
        // With authenticated now true, onNewGcmRegistrationId sends the deferred token at once
        // through a proxy of its own.
        if (this.pendingPushToken) {
            onNewGcmRegistrationId(this.gcmRegistrationId);
        }
        this.syncManager.init(proxy);
        proxy.disconnect();
        this.remoteAccess.onAuthenticated();
        this.log.debug(TAG, "end doAuth");
    }

    // Sends a new push token through a proxy of its own, or keeps it for the end of the next
    // login when not authenticated yet.
    public final void onNewGcmRegistrationId(String registrationId) {
        this.log.debug(TAG, "onNewGcmRegistrationId : " + registrationId);
        this.gcmRegistrationId = registrationId;
        // pendingPushToken is reset first and set again only for a non-empty token before login,
        // so an empty token cancels any deferred one.
        this.pendingPushToken = false;
        if (!this.authenticated) {
            this.log.debug(TAG, "onNewGcmRegistrationId : will be done during doAuth");
            if (!TextUtils.isEmpty(this.gcmRegistrationId)) {
                this.pendingPushToken = true;
            }
        } else {
            NabProxy pushProxy = getProxy();
            try {
                if (pushProxy == null) {
                    this.log.debug(TAG, "onNewGcmRegistrationId, no service nab");
                } else {
                    connectProxy(pushProxy);
                    NabManager$1 pushObserver = new NabManager$1(this, pushProxy);
                    pushProxy.getRemoteAccess().setPushToken(this.gcmRegistrationId, pushObserver);
                }
            } catch (NabException e) {
                // On failure the proxy is disconnected here; on success it stays connected and is
                // handed to the observer.
                this.log.error(TAG, "onNewGcmRegistrationId : exception " + e);
                pushProxy.disconnect();
            }
        }
    }

    // Hands a push message to the SDK through a proxy of its own; a SYNC command starts the
    // pending sync (NabManager$2).
    public final void onNewGcmPushReceived(Bundle message) {
        this.log.debug(TAG, "onNewGcmPushReceived");
        NabProxy proxy = getProxy();
        if (proxy == null) {
            this.log.debug(TAG, "onNewGcmPushReceived, no service nab");
            return;
        }
        // The observer gets the proxy and disconnects it when the push result arrives; a
        // NabException before that disconnects it here instead.
        try {
            connectProxy(proxy);
            NabManager$2 observer = new NabManager$2();
            observer.proxy = proxy;
            observer.manager = this;
            proxy.getService().getPushNotification().processPushNotification(message, observer);
        } catch (NabException e) {
            this.log.error(TAG, "onNewGcmPushReceived : exception " + e);
            proxy.disconnect();
        }
    }

    // Logs the user out and waits up to 30 seconds for the end (NabManager$4).
    public final void resetApp() {
        // Auth flags are cleared before the logout call, so isAuthenticated is false even if
        // logout fails.
        resetAuth();
        NabProxy proxy = getProxy();
        if (proxy == null) {
            this.log.debug(TAG, "resetApp, no service nab");
            return;
        }
        try {
            connectProxy(proxy);
            NabManager$4 observer = new NabManager$4();
            observer.manager = this;
            // Logout is called while holding the observer's lock, so a callback on another thread
            // cannot notify before wait releases it. The proxy is disconnected after the wait or
            // after any exception.
            synchronized (observer) {
                proxy.getService().logout(new HashMap<String, Object>(), observer);
                observer.wait(30000);
            }
        } catch (NabException e) {
            this.log.error(TAG, "resetApp : exception " + e);
        } catch (InterruptedException e) {
            this.log.debug(TAG, "resetApp", e, new Object[0]);
        }
        proxy.disconnect();
    }

    // Logs in again with the stored credentials, then runs the sync operation (NabManager$6).
    public final void execute(Map params, NabResultHandler handler) {
        new NabManager$6(this, params, handler).execute();
    }

    // Runs the sync operation without logging in first; with no sign-in outside the app, auth
    // listeners are told it ended (NabManager$5).
    public final void executeWithExternalAuth(Map params, NabResultHandler handler) {
        new NabManager$5(this, params, handler).execute();
    }

    // Each call wraps a new service instance from the factory, so every caller works on its own
    // proxy and disconnects it when done; null when there is no factory.
    public final NabProxy getProxy() {
        if (this.serviceFactory != null) {
            return new NabProxy(this.context, this.log, this.serviceFactory.createService());
        }
        return null;
    }

    public final void addAuthListener(NabManager$AuthListener listener) {
        if (!this.authListeners.contains(listener)) {
            this.authListeners.add(listener);
        }
    }

    public final NabRemoteAccess getRemoteAccess() {
        return this.remoteAccess;
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final boolean isAuthenticated() {
        return this.authenticated;
    }

    // Connects the proxy or throws NabException 101. connect is true only when already connected.
    // Otherwise readiness is rechecked inside the observer's lock before waiting up to 10 seconds.
    // If the service is still not ready, auth listeners are released with result code 3 before the
    // throw, so threads waiting for a login stop waiting. A null proxy is only logged.
    private void connectProxy(NabProxy proxy) throws NabException {
        if (proxy != null) {
            IOperationObserver observer = new NabManager$7(this);
            if (!proxy.connect(observer)) {
                synchronized (observer) {
                    try {
                        if (!proxy.isServiceReady()) {
                            observer.wait(10000);
                        }
                    } catch (InterruptedException e) {
                        this.log.debug(TAG, "tryToConnect first use", e, new Object[0]);
                    }
                }
                if (!proxy.isServiceReady()) {
                    this.log.error(TAG, "tryToConnect cannot connect to the nab service");
                    OperationResult result = new OperationResult();
                    result.setResultCode(3);
                    notifyAuthListeners(result);
                    throw new NabException(101);
                }
            }
        } else {
            this.log.error(TAG, "tryToConnect invalid parameter");
        }
    }

    // Calls each listener once and then clears the list, so a listener must register again to hear
    // a later login. results is only logged but must not be null.
    void notifyAuthListeners(OperationResult results) {
        this.log.debug(TAG, "notifyAuthListener code " + results.getResultCode());
        for (NabManager$AuthListener listener : this.authListeners) {
            listener.onAuthFinished();
        }
        this.authListeners.clear();
    }

    final synchronized void resetAuth() {
        this.log.debug(TAG, "resetAuth");
        this.ready = false;
        this.authenticated = false;
    }
}
