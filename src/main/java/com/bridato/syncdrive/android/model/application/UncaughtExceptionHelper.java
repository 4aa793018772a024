package com.bridato.syncdrive.android.model.application;

import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps the stack trace of a crash for the next run of the app, which reports it as the last crash.
 */
@Singleton
public class UncaughtExceptionHelper {

    static final String LAST_CRASH = "last_crash";

    private final PreferencesEndPoint preferencesEndPoint;
    private final Log log;
    /** The crash of the previous run, or null. */
    private String lastCrash;

    @Inject
    public UncaughtExceptionHelper(PreferencesEndPoint preferencesEndPoint, Log log) {
        this.preferencesEndPoint = preferencesEndPoint;
        this.log = log;
    }

    /**
     * Takes over the crash stored by the previous run, then records the crashes of this run before
     * the current default handler sees them.
     */
    public void initialize() {
        lastCrash = preferencesEndPoint.getString(LAST_CRASH);
        preferencesEndPoint.remove(LAST_CRASH);
        log.debug("UncaughtExceptionHelper", "initialize(): last crash stored: %b", lastCrash != null);
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                StringWriter trace = new StringWriter();
                ex.printStackTrace(new PrintWriter(trace));
                // Written with commit, because the process ends right after this.
                preferencesEndPoint.getPreferences().edit().putString(LAST_CRASH, trace.toString()).commit();
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, ex);
                }
            }
        });
    }

    /** The stack trace of the previous run's crash, or null if it did not crash. */
    public String getLastCrash() {
        return lastCrash;
    }
}
