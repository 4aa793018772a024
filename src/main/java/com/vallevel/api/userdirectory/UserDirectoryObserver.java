package com.vallevel.api.userdirectory;

import java.util.Map;

/**
 * Hears the end of each user-directory call.
 */
public interface UserDirectoryObserver
{
    void onUserState(UserState state, Map<UserStateKey, Object> stateInformations);
}
