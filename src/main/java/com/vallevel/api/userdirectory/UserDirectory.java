package com.vallevel.api.userdirectory;

import java.util.Map;

/**
 * The user's account on the user-directory server. Each call ends in a UserState sent to the
 * registered observers.
 */
public interface UserDirectory
{
    void registerObserver(UserDirectoryObserver observer) throws UserDirectoryException;

    void unregisterObserver(UserDirectoryObserver observer) throws UserDirectoryException;

    /**
     * Keeps the server URL, auth token, push token and extra HTTP headers for the next login
     * (SET_AUTHENTICATION).
     */
    void setAuthentication(Map<AccountParameterKey, Object> parameters) throws UserDirectoryException;

    /**
     * Deployment, user root, user information and this device's agent (LOGIN).
     */
    void login() throws UserDirectoryException;

    void logout() throws UserDirectoryException;

    /**
     * Puts the push token on this device's agent (SET_PUSH_TOKEN).
     */
    void setPushToken(String token) throws UserDirectoryException;

    /**
     * The user's remote accounts (RETRIEVE_REMOTE_ACCOUNTS, with REMOTE_ACCOUNTS).
     */
    void retrieveRemoteAccounts() throws UserDirectoryException;
}
