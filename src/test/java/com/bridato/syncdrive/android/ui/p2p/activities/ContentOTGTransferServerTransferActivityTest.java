/*
 * Drives the source phone's OTG screens under Robolectric. The SDK's linked action opens the
 * progress screen. The transferring action opens a start screen and moves that same progress
 * screen to its transferring view. A cancel broadcast then brings up its completed view, and Next
 * starts the end screen. One screen instance is kept across all steps, so each step's effect is
 * checked on it.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.mct.android.ui.launcher.LauncherIntentService;
import com.minonia.mct.sdk.Mct;
import com.minonia.testing.TransferPhone;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The source phone on the OTG cable: the SDK's linked and start actions open its progress screen
 * and move it to transferring; when the target ends the transfer it shows complete and Next opens
 * the end screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentOTGTransferServerTransferActivityTest {

    @Test
    public void theSourceScreenFollowsTheTargetToTheEndScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both statics are set before the first open, because setup() runs each screen's whole
        // start-up at once. The transfer phone here is connected with an empty list.
        LauncherIntentService.setTransferServiceRemoteInterface(
                TransferPhone.connect(app, Collections.<String>emptyList()));
        LauncherIntentService.setMobileContentTransfer(Mct.getInstance());

        ContentOTGTransferServerTransferActivity screen = (ContentOTGTransferServerTransferActivity)
                open(app, "com.minonia.p2p.otg.ACTION_SERVER_LINKED_ACTIVITY");
        assertFalse(screen.isFinishing());
        TextView status = (TextView) screen.findViewById(R.id.sourcetext);
        assertEquals(app.getString(R.string.otg_source_waiting), status.getText().toString());

        Activity start = open(app, "com.minonia.p2p.otg.ACTION_SERVER_TRANSFERRING_ACTIVITY");
        // Idling the main looper runs the work the start screen posted, so the progress screen's
        // view change can be seen before the assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StartOTGTransferActivity.class, start.getClass());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.transferringview).getVisibility());

        // The broadcast reaches the progress screen only when the looper idles on the next line;
        // the view with id v2 is then expected to be shown.
        app.sendBroadcast(new Intent("com.bridato.syncdrive.android.ui.otg.SERVER_CANCELLED_TRANSFER"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.v2).getVisibility());

        screen.findViewById(R.id.btnNext).performClick();
        // getNextStartedActivity takes the intent Next queued on this screen, so the test fails if
        // the click started anything other than ContentTransferServerEnd.
        assertEquals(ContentTransferServerEnd.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the screen the manifest gives the SDK's action. */
    private static Activity open(Application app, String action) throws Exception {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        // Takes the first activity the manifest matches to the action; if none matches, get(0)
        // throws and the test fails. setClassName makes the intent explicit for buildActivity
        // while keeping its action.
        String name = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent.setClassName(app, name))
                .setup().get();
    }
}
