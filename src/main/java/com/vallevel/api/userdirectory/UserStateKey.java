package com.vallevel.api.userdirectory;

/**
 * What a UserState carries: ERROR_CODE (a UserDirectoryRetCode), RESPONSE_VALUE, REMOTE_ACCOUNTS.
 */
public enum UserStateKey
{
    ERROR_CODE, RESPONSE_VALUE, REMOTE_ACCOUNTS
}
