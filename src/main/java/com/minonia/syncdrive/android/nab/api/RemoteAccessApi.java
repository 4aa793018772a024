package com.minonia.syncdrive.android.nab.api;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;

/**
 * The user's data on the NAB server. Each call ends through its observer.
 */
public interface RemoteAccessApi
{
    public void setPushToken( String token, IOperationObserver observer ) throws NabException;

    /**
     * The data is a map with the key "nab_accounts".
     */
    public void getRemoteAccounts( IOperationObserver observer ) throws NabException;

    /**
     * The data is a Map of ENabActivityPeriod to INabActivityPeriod.
     */
    public void refreshActivity( IOperationObserver observer ) throws NabException;

    public void cancel();
}
