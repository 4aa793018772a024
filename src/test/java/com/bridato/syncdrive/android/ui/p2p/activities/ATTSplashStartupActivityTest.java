/*
 * Starts the app the way the launcher does, and again after a simulated crash. The first test
 * resolves the package's launch intent, runs the splash and waits up to 15 seconds for the screen
 * it starts. It then checks that the transfer service is connected and builds the landing screen
 * to check its buttons and swiper pages. The second test passes an exception to the default
 * handler and reruns the application's onCreate. It then expects key 1003 in the splash's data
 * collection errors and the state back at RUNNING.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.minonia.android.ui.widgets.SwiperControl;
import com.minonia.mct.android.ui.MctLauncherWrapper;
import com.minonia.testing.AndroidServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's start: the launcher splash, its transfer service, the landing screen; and a start after a crash. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidServices.class)
public class ATTSplashStartupActivityTest {

    @Test
    public void theSplashConnectsToTheTransferServiceAndOpensTheLandingScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms the manifest makes the splash the launch entry, so the rest of the test starts
        // where a tap on the app icon would.
        assertEquals(ATTSplashStartupActivity.class.getName(), launch.getComponent().getClassName());

        Activity splash = Robolectric.buildActivity(ATTSplashStartupActivity.class, launch).setup().get();
        // Only the next screen's intent is captured here; the landing screen is built from it
        // below.
        Intent next = AndroidServices.waitForNextScreen(splash, 15000);

        assertNotNull("the transfer service is connected", MctLauncherWrapper.getTransferService());
        assertEquals(MobileContentTransferIntro.class.getName(), next.getComponent().getClassName());
        Activity landing = Robolectric.buildActivity(MobileContentTransferIntro.class, next).setup().get();
        assertEquals("Send", ((TextView) landing.findViewById(R.id.send_button)).getText().toString());
        assertEquals("Receive", ((TextView) landing.findViewById(R.id.receive_button)).getText().toString());
        assertTrue(((SwiperControl) landing.findViewById(R.id.swiper_control)).getAdapter().getCount() > 0);
    }

    @Test
    public void aStartAfterACrashReportsItAndRuns() {
        Thread.UncaughtExceptionHandler appHandlers = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // The app's handlers (set at start) record the crash; then the process starts again.
            appHandlers.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            // Running onCreate again in the same process acts as the next start, which must find
            // what the handlers recorded.
            RuntimeEnvironment.getApplication().onCreate();

            ATTSplashStartupActivity splash = Robolectric.buildActivity(ATTSplashStartupActivity.class).setup().get();

            assertTrue(splash.mDataCollectionWrapper.getDataCollection().getErrors().getErrorMap().containsKey(1003));
            assertEquals(ApplicationState.RUNNING, splash.mApiConfigManager.getApplicationState());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(appHandlers);
        }
    }
}
