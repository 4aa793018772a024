package com.vallevel.api.remoteaccess;

import java.util.Map;

/**
 * Hears the end of each remote-access call.
 */
public interface RemoteAccessObserver
{
    void onRemoteAccessState(RemoteAccessState state, Map<RemoteAccessStateKey, Object> stateInformations);
}
