/*
 * Opens the feedback screen for three feedback types, submits one answer and a comment each time,
 * and then checks what reached DCNative's recorded data and which screen starts next. Type 0
 * expects a Complete row and the exit screen. Type 3, opened straight on the comments page,
 * expects a Cancel row and the stopped summary. Type 1 expects no MCTPages entry and the restore
 * end screen. The shared submit helper makes the clicks and pumps the main looper, and feedbackRow
 * checks that exactly one row holds the comment.
 */
package com.bridato.syncdrive.android.ui.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentRestoreEndActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientExitActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferStoppedSummaryActivity;
import com.minonia.dc.DCNative;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Feedback after a transfer, a cancel and a cloud restore: the question leads to the comments page,
 * and Submit sends the data collection with the answers and the comment, then opens the next screen.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppFeedbackActivityTest {

    @Before
    public void setUp() {
        // Clears the recorded data so each test sees only its own single feedback row.
        DCNative.reset();
    }

    @Test
    public void feedbackAfterATransferIsSubmittedAndTheExitScreenFollows() throws Exception {
        InAppFeedbackActivity activity = submit(0, null);

        assertTrue(feedbackRow().contains("Complete"));
        assertEquals(ClientExitActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void feedbackAfterACancelIsSubmittedAndTheStoppedSummaryFollows() throws Exception {
        // Naming the comments fragment's tag opens that page directly, so submit makes no yes
        // click.
        InAppFeedbackActivity activity = submit(3, InAppFeedbackCommentsFragment.TAG);

        assertTrue(feedbackRow().contains("Cancel"));
        assertEquals(ClientTransferStoppedSummaryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void feedbackAfterACloudRestoreGoesUpInItsOwnCollection() throws Exception {
        InAppFeedbackActivity activity = submit(1, null);

        // Called only for its assertions: a single feedback row that carries the comment.
        feedbackRow();
        // the pages this phone recorded stay in the phone-to-phone collection
        assertFalse(DCNative.data.containsKey("MCTPages"));
        assertEquals(ContentRestoreEndActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the feedback screen (on its question page when no page is named), answers, submits. */
    private static InAppFeedbackActivity submit(int feedbackType, String page) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InAppFeedbackActivity.class)
                .putExtra("feedback_type", feedbackType).putExtra("name", page);
        // setup takes the activity through its lifecycle up to visible before any clicks.
        InAppFeedbackActivity activity = Robolectric.buildActivity(InAppFeedbackActivity.class, intent)
                .setup().get();
        if (page == null) {
            activity.findViewById(R.id.feedback_yes_button).performClick();
            // Idling the main looper lets the page change posted by the yes click run before the
            // comments page's views are looked up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView reasons = (ListView) activity.findViewById(R.id.al);
        // The list is measured and laid out by hand because nothing draws it in this test; without
        // this, getChildAt(0) has no row to return.
        reasons.measure(0, 0);
        reasons.layout(0, 0, 1000, 2000);
        View firstRow = reasons.getChildAt(0);
        firstRow.findViewById(R.id.u).performClick();
        ((TextView) activity.findViewById(R.id.z)).setText("The photos came late");
        activity.findViewById(R.id.o).performClick();
        // Submit may finish the activity later. The loop waits up to about five seconds (100
        // rounds of 50 ms, idling the looper each time) and returns even if the activity never
        // finishes, leaving the failure to the assertions.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static String feedbackRow() {
        List<String> rows = DCNative.data.get("MCTUserFeedback");
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).contains("The photos came late"));
        return rows.get(0);
    }
}
