/*
 * Drives the user directory's login as a chain of requests. Login sends the deployment request,
 * and each successful response in onResponse queues the next request: user root, user information,
 * device agents, then either creating this device's agent or reusing the stored one, then the
 * push-token update. The chain ends when notifyState reports LOGIN to the observers. The
 * loginInProgress flag separates a login's responses from those of a lone setPushToken, and a
 * failing status at any step stops the chain with an error code from getRetCode. setAuthentication
 * supplies the url and tokens and must run before login; logout clears the credentials, the
 * preferences and the stored tables.
 */
package com.vallevel.service.userdirectory;

import android.content.Context;
import android.util.Log;

import com.vallevel.api.userdirectory.AccountParameterKey;
import com.vallevel.api.userdirectory.UserDirectory;
import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.vallevel.api.userdirectory.UserDirectoryRetCode;
import com.vallevel.api.userdirectory.UserState;
import com.vallevel.api.userdirectory.UserStateKey;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.BAbstractRequestHelper;
import com.vallevel.service.request.ICredentialsShareObject;
import com.vallevel.service.request.RequestManager;
import com.vallevel.service.userdirectory.request.helper.UserDirectoryRequestHelper;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.device.DeviceTools;
import com.vallevel.tools.userdirectory.UserDirectoryTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user directory behind the UserDirectory API. Login runs deployment, user root, user
 * information, the device agents, then creates this device's agent if the server has none and
 * puts the push token on it. It keeps the credentials its RequestManager sends.
 */
public class UserDirectoryManager implements UserDirectory, BAbstractRequestHelper.IResponseReceiver, ICredentialsShareObject
{
    /**
     * Debug logging in onResponse needs both this switch and CoreConfig.DEBUG.
     */
    public static final boolean LOCAL_DEBUG = true;

    private static final String PREFS_FILE = "userdirectorymanagerprefsfile";
    private static final String DEVICE_TYPE = "android";

    private final Context context;
    private final RequestManager requestManager;
    private final UserDirectoryRequestHelper helper;
    /**
     * This is a copy-on-write list, so notifyState iterates a snapshot and an observer can
     * unregister from inside onUserState without breaking the loop.
     */
    private final List<UserDirectoryObserver> observers = new CopyOnWriteArrayList<UserDirectoryObserver>();

    /**
     * Set only by setAuthentication. Login and the user-root request pass it to the helper, so a
     * login before setAuthentication passes null.
     */
    private String url;
    private String authToken;
    /**
     * logout keeps this value. onDeviceAgent puts it on the agent during login when it is
     * non-null, and setPushToken replaces it.
     */
    private String pushToken;
    private String username;
    private String password;
    private String msisdn;
    /**
     * True from login until the chain ends or fails. onResponse uses it to report a response as
     * LOGIN rather than SET_PUSH_TOKEN.
     */
    private boolean loginInProgress;

    public UserDirectoryManager(Context context)
    {
        this.context = context;
        // The request manager must exist before the helper, which uses its share object and sends
        // responses back to this manager's onResponse.
        requestManager = new RequestManager(context, this, null, null);
        helper = new UserDirectoryRequestHelper(context, requestManager.getShareObject(), this);
    }

    /**
     * The request manager with this user's credentials, for the other managers of the server.
     */
    public RequestManager getRequestManager()
    {
        return requestManager;
    }

    @Override
    public void registerObserver(UserDirectoryObserver observer)
    {
        observers.add(observer);
    }

    @Override
    public void unregisterObserver(UserDirectoryObserver observer)
    {
        observers.remove(observer);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setAuthentication(Map<AccountParameterKey, Object> parameters)
    {
        // The values are cast without checks: a value of another type throws ClassCastException
        // here, and a missing key leaves the field null.
        url = (String) parameters.get(AccountParameterKey.URL);
        authToken = (String) parameters.get(AccountParameterKey.AUTH_TOKEN);
        pushToken = (String) parameters.get(AccountParameterKey.PUSH_TOKEN);
        requestManager.getShareObject().setServiceUrl(url);
        // Headers are replaced only when given, so otherwise the earlier ones stay.
        if (parameters.get(AccountParameterKey.HTTP_HEADERS) != null)
            requestManager.getShareObject().setHeaders((Map<String, String>) parameters.get(AccountParameterKey.HTTP_HEADERS));
        notifyState(UserState.SET_AUTHENTICATION, UserDirectoryRetCode.NO_ERROR, null);
    }

    @Override
    public void login()
    {
        // Set before the first request so that every response of the chain is reported as LOGIN.
        // The deployment response, type 14, starts the rest in onResponse.
        loginInProgress = true;
        helper.getDeployment(url);
    }

    /**
     * Forgets the credentials and the user's data.
     */
    @Override
    public void logout()
    {
        // Nulls the login, password, msisdn and auth token. url and pushToken stay, so a new login
        // or setPushToken can still use them.
        saveCookie(null, null, null, null);
        // This file holds the URLs read as prefurlaccount and prefurldeviceagent. Until new ones
        // are stored, getPreference returns null for both.
        new SharedPreferencesManager(context, PREFS_FILE).clear();
        // Rows of the device agents, users and services tables are deleted; storage and settings
        // rows are kept.
        context.getContentResolver().delete(UserDirectoryTables.DeviceAgents.CONTENT_URI, null, null);
        context.getContentResolver().delete(UserDirectoryTables.Users.CONTENT_URI, null, null);
        context.getContentResolver().delete(UserDirectoryTables.Services.CONTENT_URI, null, null);
        notifyState(UserState.LOGOUT, UserDirectoryRetCode.NO_ERROR, null);
    }

    /**
     * Puts the token on this device's agent; without an agent yet, the next login does.
     */
    @Override
    public void setPushToken(String token)
    {
        pushToken = token;
        // Null when no stored agent matches this device and package. The token then waits in
        // pushToken, and SET_PUSH_TOKEN is reported at once with NO_ERROR.
        String agentUri = getDeviceAgentUri();
        if (agentUri != null)
            helper.updateDeviceAgentToken(agentUri, token);
        else
            notifyState(UserState.SET_PUSH_TOKEN, UserDirectoryRetCode.NO_ERROR, null);
    }

    @Override
    public void retrieveRemoteAccounts()
    {
        // The URL is null when the preference is unset. The response text reaches observers under
        // REMOTE_ACCOUNTS.
        helper.getRemoteAccounts(getPreference("prefurlaccount"));
    }

    private String getPreference(String key)
    {
        // Reads the same PREFS_FILE that logout clears; returns null when the key is absent.
        return new SharedPreferencesManager(context, PREFS_FILE).getString(key, null);
    }

    private String getDeviceAgentUri()
    {
        // The lookup is keyed on this device's id and the app's package name.
        return UserDirectoryTools.getDeviceAgentUri(context, DeviceTools.getDeviceId(context), context.getPackageName());
    }

    /**
     * The next step of the call whose request ended.
     */
    @Override
    public void onResponse(int operationId, int requestType, int status, String response, int errorType)
    {
        if (LOCAL_DEBUG && CoreConfig.DEBUG)
            Log.d(CoreConfig.LOG_TAG, "UserDirectoryManager - onResponse type=" + requestType + " status=" + status + " error=" + errorType);
        // Type 46 is always RETRIEVE_REMOTE_ACCOUNTS. Other types are LOGIN while a login runs and
        // SET_PUSH_TOKEN otherwise. For example, a type-20 response arriving after login with
        // loginInProgress false gives SET_PUSH_TOKEN.
        UserState state = requestType == 46 ? UserState.RETRIEVE_REMOTE_ACCOUNTS : loginInProgress ? UserState.LOGIN : UserState.SET_PUSH_TOKEN;
        // Statuses 0 and 5 both continue the chain. Any other status clears loginInProgress and
        // reports the mapped error under the state chosen above, so the chain stops at that step.
        if (status != 0 && status != 5)
        {
            loginInProgress = false;
            notifyState(state, getRetCode(errorType), null);
            return;
        }
        // A request type with no case here ends silently once its status has passed, with no
        // notification.
        switch (requestType)
        {
            case 14:
                // Deployment is done, so the user root is requested with the URL and msisdn.
                helper.getUserDirectoryRoot(url, null, null, msisdn, null);
                break;
            case 12:
                // The user-root response text is handed on to the user-information request.
                helper.getUserInformation(authToken, null, msisdn, null, response, null);
                break;
            case 11:
                // Device agents are listed from the URL saved under prefurldeviceagent.
                helper.getDeviceAgents(getPreference("prefurldeviceagent"));
                break;
            case 15:
                String agentUri = getDeviceAgentUri();
                // With no stored agent for this device and app, one is created at the same URL,
                // and its type-19 response carries the new agent's URI. Otherwise login goes on
                // with the stored agent.
                if (agentUri == null)
                    helper.createDeviceAgent(getPreference("prefurldeviceagent"), DEVICE_TYPE, msisdn, false, true, null, null, -1, null, -1, false, 0);
                else
                    onDeviceAgent(agentUri);
                break;
            case 19:
                // The creation response is used as the agent URI.
                onDeviceAgent(response);
                break;
            case 20:
                // The token update is done: this ends either the login or a lone setPushToken.
                loginInProgress = false;
                notifyState(state, UserDirectoryRetCode.NO_ERROR, null);
                break;
            case 46:
                // The raw response is the remote-accounts payload for the observers.
                notifyState(state, UserDirectoryRetCode.NO_ERROR, response);
                break;
        }
    }

    /**
     * Login goes on with this device's agent: its push token, or the end.
     */
    private void onDeviceAgent(String agentUri)
    {
        // Without a push token the login ends here; a later setPushToken sends the token once the
        // agent exists.
        if (pushToken != null)
        {
            helper.updateDeviceAgentToken(agentUri, pushToken);
        }
        else
        {
            loginInProgress = false;
            notifyState(UserState.LOGIN, UserDirectoryRetCode.NO_ERROR, null);
        }
    }

    /**
     * The API's code of a request's error type: 401/403 refused credentials, 23 (412 on the
     * device agent) too many devices, 20 no connection, 503 server error.
     */
    private static UserDirectoryRetCode getRetCode(int errorType)
    {
        switch (errorType)
        {
            case 401:
            case 403:
            // This value is also reported as refused credentials.
            case 40000012:
                return UserDirectoryRetCode.ERROR_AUTHENTICATION;
            // This 23 is an error type. It is unrelated to request type 23 in the factory.
            case 23:
                return UserDirectoryRetCode.ERROR_TOO_MANY_DEVICES;
            case 20:
                return UserDirectoryRetCode.ERROR_NETWORK;
            case 503:
                return UserDirectoryRetCode.ERROR_SERVER;
            // Any other error type, including 0, becomes ERROR_REQUEST.
            default:
                return UserDirectoryRetCode.ERROR_REQUEST;
        }
    }

    private void notifyState(UserState state, UserDirectoryRetCode code, String remoteAccounts)
    {
        // A fresh map is built for each call: ERROR_CODE is always set, and REMOTE_ACCOUNTS only
        // when there is a payload.
        Map<UserStateKey, Object> informations = new HashMap<UserStateKey, Object>();
        informations.put(UserStateKey.ERROR_CODE, code);
        if (remoteAccounts != null)
            informations.put(UserStateKey.REMOTE_ACCOUNTS, remoteAccounts);
        for (UserDirectoryObserver observer : observers)
        {
            // Observers run synchronously on the calling thread, in registration order.
            observer.onUserState(state, informations);
        }
    }

    @Override
    public String getAuthToken()
    {
        return authToken;
    }

    @Override
    public String getUsername()
    {
        return username;
    }

    @Override
    public String getPassword()
    {
        return password;
    }

    @Override
    public String getMsisdn()
    {
        return msisdn;
    }

    /**
     * Only assigns the four fields and always returns true. logout calls it with nulls to forget
     * the credentials.
     */
    @Override
    public boolean saveCookie(String login, String password, String msisdn, String authToken)
    {
        this.username = login;
        this.password = password;
        this.msisdn = msisdn;
        this.authToken = authToken;
        return true;
    }
}
