/*
 * Checks that a crash passed to the default handler chain can be seen by a later run. One
 * UncaughtExceptionHelper is initialized over an ApplicationUncaughtExceptionHandler, and an
 * exception goes to the resulting default handler. A second helper built over the same preferences
 * must then report the crash text, and ApiConfigManager must report the CRASHED state. The system
 * handler is put back after each initialize, so later tests in the same JVM keep the original
 * handler.
 */
package com.bridato.syncdrive.android.model.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.LogImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A crash is recorded for the next run, with the handlers chained as SyncDrive.initialize does. */
@RunWith(RobolectricTestRunner.class)
public class UncaughtExceptionHelperTest {

    @Test
    public void theNextRunSeesTheCrash() {
        Context context = RuntimeEnvironment.getApplication();
        PreferencesEndPoint preferences = new PreferencesEndPoint(context.getSharedPreferences("app", 0));
        NotificationCreator notifications = () -> { };
        // Kept so the process-wide default handler can be put back after each initialize call
        // below, in the finally block and again after the second run.
        Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            Thread.setDefaultUncaughtExceptionHandler(new ApplicationUncaughtExceptionHandler(null, notifications,
                    preferences, new ApiConfigManager(context, preferences, new LogImpl())));
            new UncaughtExceptionHelper(preferences, new LogImpl()).initialize();
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(systemHandler);
        }

        // Reads the same shared preferences file, so only what the first run stored there can make
        // the crash-text assertion pass.
        UncaughtExceptionHelper nextRun = new UncaughtExceptionHelper(preferences, new LogImpl());
        nextRun.initialize();
        Thread.setDefaultUncaughtExceptionHandler(systemHandler);
        assertTrue(nextRun.getLastCrash().contains("IllegalStateException: boom"));
        assertEquals(ApplicationState.CRASHED, new ApiConfigManager(context, preferences, new LogImpl()).getApplicationState());
    }
}
