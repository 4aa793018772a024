package com.minonia.android.instrumentation.countly;

import android.content.Context;

/**
 * What Countly is started with: the app's context and its Countly key.
 */
public class CountlyConfiguration {

    private final Context context;
    private final String appKey;

    public CountlyConfiguration(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }
}
