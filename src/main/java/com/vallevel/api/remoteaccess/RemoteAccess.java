package com.vallevel.api.remoteaccess;

/**
 * The user's data on the server. Each call ends in a RemoteAccessState sent to the registered
 * observers.
 */
public interface RemoteAccess
{
    void registerObserver(RemoteAccessObserver observer) throws RemoteAccessException;

    void unregisterObserver(RemoteAccessObserver observer) throws RemoteAccessException;

    /**
     * Counts the contacts changed today, 7 and 30 days ago (REFRESH_CONTACT_ACTIVITY_END, with an
     * ArrayList of IContactActivity).
     */
    void refreshContactActivity() throws RemoteAccessException;
}
