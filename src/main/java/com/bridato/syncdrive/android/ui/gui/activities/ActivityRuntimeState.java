package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;

import com.minonia.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's running state as its screens hand it over: which screen last took it on resume, and
 * whether that screen holds it while it is paused.
 */
@Singleton
public class ActivityRuntimeState {

    private final Log log;
    private String runningActivity;
    private boolean held;

    @Inject
    public ActivityRuntimeState(Log log) {
        this.log = log;
    }

    /** On resume: the screen takes over the running state if it resumes it. */
    public void a(Activity activity, boolean resume) {
        if (resume) {
            runningActivity = activity.getClass().getName();
        }
        log.debug("ActivityRuntimeState", "resumed %s: running=%s", activity.getClass().getSimpleName(), runningActivity);
    }

    /** Whether the screen holds the running state while it is paused. */
    public void b(Activity activity, boolean hold) {
        held = hold;
        log.debug("ActivityRuntimeState", "%s holds the running state: %b", activity.getClass().getSimpleName(), held);
    }
}
