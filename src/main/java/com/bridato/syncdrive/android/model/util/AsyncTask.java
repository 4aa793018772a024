package com.bridato.syncdrive.android.model.util;

import com.minonia.util.Log;

/**
 * The app's background task: an android.os.AsyncTask with the app's log.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {

    protected final Log log;

    protected AsyncTask(Log log) {
        this.log = log;
    }

    public final boolean isFinished() {
        return getStatus() == Status.FINISHED;
    }
}
