package com.vallevel.api.remoteaccess;

/**
 * The remote-access call that ended.
 */
public enum RemoteAccessState
{
    REFRESH_CONTACT_ACTIVITY_END
}
