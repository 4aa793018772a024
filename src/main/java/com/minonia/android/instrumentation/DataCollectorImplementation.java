package com.minonia.android.instrumentation;

/**
 * The instrumentation of builds without an analytics key: the app's data collection records the
 * screens itself (ContentTransferBaseActivity), so the calls end here.
 */
public class DataCollectorImplementation implements Instrumentation {

    @Override
    public void startPage(String pageName) {
    }

    @Override
    public void endPage(String pageName) {
    }

    @Override
    public void tagEvent(String event) {
    }
}
