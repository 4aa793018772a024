package com.minonia.android.instrumentation;

/**
 * Where InstrumentationManager sends the screens shown and the events of the app.
 */
public interface Instrumentation {

    void startPage(String pageName);

    void endPage(String pageName);

    void tagEvent(String event);
}
