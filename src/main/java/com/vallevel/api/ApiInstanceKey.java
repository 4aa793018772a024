package com.vallevel.api;

/**
 * The SDK's APIs.
 */
public enum ApiInstanceKey
{
    USER_DIRECTORY, REMOTE_ACCESS, PUSH_NOTIFICATION, CONTACTS_IMPORT, SYNC
}
