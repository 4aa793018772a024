package com.minonia.android.instrumentation.countly;

import com.minonia.android.instrumentation.Instrumentation;

import ly.count.android.api.Countly;

/**
 * Instrumentation through Countly: a screen shown is an event and starts Countly's session, a
 * screen left stops it.
 */
public class CountlyImplementation implements Instrumentation {

    @Override
    public void startPage(String pageName) {
        Countly.sharedInstance().recordEvent(pageName, 1);
        Countly.sharedInstance().onStart();
    }

    @Override
    public void endPage(String pageName) {
        Countly.sharedInstance().onStop();
    }

    @Override
    public void tagEvent(String event) {
        Countly.sharedInstance().recordEvent(event, 1);
    }
}
