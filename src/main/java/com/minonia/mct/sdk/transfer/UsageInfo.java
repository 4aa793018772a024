package com.minonia.mct.sdk.transfer;

/**
 * Storage usage reported by a RemoteStorageManager.
 */
public class UsageInfo {
}
