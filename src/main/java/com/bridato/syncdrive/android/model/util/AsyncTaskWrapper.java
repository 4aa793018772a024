/*
 * Each execute starts a new plain thread that runs background and then posts done to the activity
 * through runOnUiThread. Done therefore runs on the main thread, and only after background has
 * returned normally.
 */
package com.bridato.syncdrive.android.model.util;

import android.app.Activity;

import com.minonia.util.Log;

/**
 * Runs one piece of work off the main thread, then another on the activity's main thread.
 */
public class AsyncTaskWrapper {

    private final Log log;
    private final Activity activity;
    private final Runnable background;
    private final Runnable done;

    public AsyncTaskWrapper(Log log, Activity activity, Runnable background, Runnable done) {
        this.log = log;
        this.activity = activity;
        this.background = background;
        this.done = done;
    }

    public void execute() {
        log.debug("AsyncTaskWrapper", "execute() for %s", activity.getClass().getSimpleName());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If this throws, the thread ends here and done is never posted.
                background.run();
                activity.runOnUiThread(done);
            }
        }).start();
    }
}
