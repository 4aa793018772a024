/*
 * A one-shot UserDirectory listener for RemoteAccessImpl.setPushToken. It registers through the
 * inherited register call in its constructor. It waits for SET_PUSH_TOKEN and then unregisters. It
 * then reports to the owner's notifyEnd: the SDK's response value on success, or code 3 on any
 * error. Other user states are ignored and leave it registered.
 */
package com.minonia.syncdrive.android.nab.vox;

import com.vallevel.api.userdirectory.UserDirectoryException;
import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.vallevel.api.userdirectory.UserDirectoryRetCode;
import com.vallevel.api.userdirectory.UserState;
import com.vallevel.api.userdirectory.UserStateKey;
import com.minonia.syncdrive.android.nab.api.OperationResult;

import java.util.Map;

class RemoteAccessImpl$PushTokenListener extends CoreServiceListener implements UserDirectoryObserver {

    final RemoteAccessImpl owner;

    public RemoteAccessImpl$PushTokenListener(RemoteAccessImpl owner) {
        super (owner.log, owner.sdkAccess);
        this.owner = owner;

        register(this);
    }

    @Override
    public void onUserState(UserState eventParam,
                            Map<UserStateKey, Object> map) {
        owner.log.debug(RemoteAccessImpl.TAG, "onUserState, state = " + eventParam);
        if (eventParam == UserState.SET_PUSH_TOKEN) {

            try {
                // The listener unregisters before reporting, so only the first SET_PUSH_TOKEN
                // event is handled. A failure only logs a warning.
                owner.sdkAccess.getUserDirectory().unregisterObserver(this);
            } catch (UserDirectoryException e) {
                owner.log.warn(RemoteAccessImpl.TAG, "PushTokenListener, error = " + e);
            }

            // A null observer means the request was cancelled or already answered.
            if (owner.observer != null) {
                UserDirectoryRetCode erroCode = (UserDirectoryRetCode) map
                        .get(UserStateKey.ERROR_CODE);

                OperationResult result = new OperationResult();
                if (erroCode.equals(UserDirectoryRetCode.NO_ERROR)) {
                    result.setResultCode(0);
                    // The response value is passed as data unchanged, including when it is null.
                    result.setData(map.get(UserStateKey.RESPONSE_VALUE));
                } else {
                    owner.log.debug(RemoteAccessImpl.TAG, "PushTokenListener, error = " + erroCode);
                    // The error code goes only to the log; the caller sees 3 and no data.
                    result.setResultCode(3);
                }
                owner.notifyEnd(result);
            }
        }
    }
}
