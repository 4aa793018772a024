package com.vallevel.api.userdirectory;

/**
 * The user-directory call that ended.
 */
public enum UserState
{
    SET_AUTHENTICATION, LOGIN, LOGOUT, SET_PUSH_TOKEN, RETRIEVE_REMOTE_ACCOUNTS
}
