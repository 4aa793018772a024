package com.minonia.android.instrumentation;

import com.minonia.android.instrumentation.countly.CountlyConfiguration;
import com.minonia.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

import ly.count.android.api.Countly;

/**
 * The app's analytics: passes the screens shown and the events to the chosen implementation.
 */
@Singleton
public class InstrumentationManager {

    private Instrumentation implementation = new DataCollectorImplementation();

    @Inject
    public InstrumentationManager() {
    }

    public void setImplementation(Instrumentation implementation) {
        this.implementation = implementation;
    }

    /** Starts Countly with the app's key. */
    public void configure(CountlyConfiguration configuration, Log log) {
        Countly.sharedInstance().init(configuration.getContext(), configuration.getAppKey());
        log.debug("InstrumentationManager", "Countly configured");
    }

    /** The page is shown. */
    public void startPage(String pageName) {
        implementation.startPage(pageName);
    }

    /** The page is left. */
    public void endPage(String pageName) {
        implementation.endPage(pageName);
    }

    public void tagEvent(String event) {
        implementation.tagEvent(event);
    }
}
