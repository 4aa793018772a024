/*
 * Checks that, once the launcher wrapper has started a transfer, a status broadcast with event 26
 * carrying "4321" sets the wrapper's server port to 4321.
 */
package com.minonia.mct.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MctLauncherWrapperTest {

    @Test
    public void theListeningPortOfAStatusBroadcastBecomesTheServerPort() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        MctLauncherWrapper wrapper = MctLauncherWrapper.getInstance(app);
        wrapper.startTransfer();

        MctUpdateBroadcast.send(app, 26, "4321");

        // The broadcast is handled on the main looper, so each round idles it and sleeps. That
        // allows up to 50 rounds of 100 ms, about five seconds, before the final assertion.
        for (int i = 0; i < 50 && wrapper.getServerPort() != 4321; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(4321, wrapper.getServerPort());
        wrapper.stopTransfer();
    }
}
