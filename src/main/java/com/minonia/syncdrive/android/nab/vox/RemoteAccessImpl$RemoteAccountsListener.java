/*
 * A one-shot UserDirectory listener for RemoteAccessImpl.getRemoteAccounts. It registers through
 * the inherited register call when built. It waits for RETRIEVE_REMOTE_ACCOUNTS, unregisters, and
 * reports to the owner's notifyEnd. On success the accounts value is wrapped in a map under the
 * key "nab_accounts". On any error code the result is 3 with no data.
 */
package com.minonia.syncdrive.android.nab.vox;

import com.vallevel.api.userdirectory.UserDirectoryException;
import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.vallevel.api.userdirectory.UserDirectoryRetCode;
import com.vallevel.api.userdirectory.UserState;
import com.vallevel.api.userdirectory.UserStateKey;
import com.minonia.syncdrive.android.nab.api.OperationResult;

import java.util.HashMap;
import java.util.Map;

class RemoteAccessImpl$RemoteAccountsListener extends CoreServiceListener implements UserDirectoryObserver {

    final RemoteAccessImpl owner;

    public RemoteAccessImpl$RemoteAccountsListener(RemoteAccessImpl owner) {
        super (owner.log, owner.sdkAccess);
        this.owner = owner;

        register(this);
    }

    @Override
    public void onUserState(UserState eventParam,
                            Map<UserStateKey, Object> map) {
        owner.log.debug(RemoteAccessImpl.TAG, "onUserState, state = " + eventParam);
        if (eventParam == UserState.RETRIEVE_REMOTE_ACCOUNTS) {

            try {
                // The listener unregisters before reporting, so later account events are not
                // handled. A failure only logs a warning.
                owner.sdkAccess.getUserDirectory().unregisterObserver(this);
            } catch (UserDirectoryException e) {
                owner.log.warn(RemoteAccessImpl.TAG, "Logout, error = " + e);
            }

            // A null observer means the request was cancelled or already answered.
            if (owner.observer != null) {
                UserDirectoryRetCode erroCode = (UserDirectoryRetCode) map
                        .get(UserStateKey.ERROR_CODE);

                OperationResult result = new OperationResult();
                if (erroCode.equals(UserDirectoryRetCode.NO_ERROR)) {
                    result.setResultCode(0);
                    // A new map is built for each result, so callers read the accounts through the
                    // "nab_accounts" key.
                    Map<String, Object> resMap = new HashMap<String, Object>();
                    resMap.put("nab_accounts", map.get(UserStateKey.REMOTE_ACCOUNTS));
                    result.setData(resMap);
                } else {
                    owner.log.debug(RemoteAccessImpl.TAG, "Logout, error = " + erroCode);
                    result.setResultCode(3);
                }
                owner.notifyEnd(result);
            }
        }
    }
}
