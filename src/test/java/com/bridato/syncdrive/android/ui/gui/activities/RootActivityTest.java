/*
 * Covers two behaviors of the app's screens. After the default uncaught exception handler has seen
 * a crash, a newly created screen finishes and starts the splash activity. The receivers for the
 * app's exit broadcast, registered by an exit screen and by the launcher service, must each carry
 * the not-exported flag.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.ui.p2p.activities.ATTSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientExitActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.StartOTGTransferActivity;
import com.minonia.mct.android.ui.launcher.LauncherIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** A screen brought back after the app crashed closes and starts the app again from its launcher. */
@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {

    @Test
    public void aScreenOpenedAfterACrashRelaunchesTheApp() {
        // The handler in place at test start is the app's own chain; it is put back in finally so
        // later tests keep it, whatever handling the crash changed.
        Thread.UncaughtExceptionHandler appHandlers = Thread.getDefaultUncaughtExceptionHandler();
        try {
            appHandlers.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(appHandlers);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // Only create is run, so the finish and the relaunch must already happen there.
        Activity screen = Robolectric.buildActivity(StartOTGTransferActivity.class).create().get();

        assertTrue(screen.isFinishing());
        assertEquals(ATTSplashStartupActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** The screens and the launcher service take the exit broadcast from this app alone. */
    @Test
    public void theExitReceiversAreNotExported() {
        Robolectric.buildActivity(ClientExitActivity.class,
                new Intent().putExtra("is_app_entry_activity", true)).create();
        Robolectric.buildService(LauncherIntentService.class).create();

        // Matches are counted rather than stopping at the first, so both registrations, one per
        // component built above, are checked, and a missing or extra one breaks the count of two.
        int exitReceivers = 0;
        for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (registered.intentFilter.hasAction("com.bridato.syncdrive.android.ui.ACTION_APPLICATION_EXIT")) {
                // The receiver's text is the failure message, naming the registration that lacks
                // the flag.
                assertTrue(registered.broadcastReceiver.toString(), (registered.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
                exitReceivers++;
            }
        }
        assertEquals(2, exitReceivers);
    }
}
