package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.bridato.syncdrive.android.ui.p2p.activities.ATTSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.StartOTGTransferActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A screen brought back after the app crashed closes and starts the app again from its launcher. */
@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {

    @Test
    public void aScreenOpenedAfterACrashRelaunchesTheApp() {
        Thread.UncaughtExceptionHandler appHandlers = Thread.getDefaultUncaughtExceptionHandler();
        try {
            appHandlers.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(appHandlers);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        Activity screen = Robolectric.buildActivity(StartOTGTransferActivity.class).create().get();

        assertTrue(screen.isFinishing());
        assertEquals(ATTSplashStartupActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
