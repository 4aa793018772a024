package com.bridato.syncdrive.android.ui.p2p.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone number entry refuses an empty number: it stays open, returns no number and says why.
 */
@RunWith(RobolectricTestRunner.class)
public class MctMdnEntryActivityTest {

    @Test
    public void anEmptyNumberIsRefused() {
        // opened straight, as the app's first screen (the landing screen's start-up is not run here)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MctMdnEntryActivity.class)
                .putExtra("is_app_entry_activity", true);
        MctMdnEntryActivity activity = Robolectric.buildActivity(MctMdnEntryActivity.class, intent).setup().get();
        ((TextView) activity.findViewById(R.id.aq)).setText("");

        activity.findViewById(R.id.aY).performClick();

        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(activity.getString(R.string.bU), ShadowToast.getTextOfLatestToast());
    }
}
