/*
 * Drives HeadlessMCTHelperRoot in two ways: through transfer-command broadcasts that lack their
 * parameters, and through repeated category selections. Each test builds a helper on the
 * Robolectric application and calls releaseResources at the end.
 */
package com.minonia.mct.android.ui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeadlessMCTHelperRootTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void commandsWithoutTheirParameterAreAnsweredWithTheirStatus() {
        HeadlessMCTHelperRoot helper = new HeadlessMCTHelperRoot(null, app, app, "user", "lcid");

        // Commands 1, 6 and 7 are sent with only a COMMAND_ID and none of the extras they take.
        app.sendBroadcast(new Intent("com.minonia.mct.transferCommand").putExtra("COMMAND_ID", 1));
        app.sendBroadcast(new Intent("com.minonia.mct.transferCommand").putExtra("COMMAND_ID", 6));
        app.sendBroadcast(new Intent("com.minonia.mct.transferCommand").putExtra("COMMAND_ID", 7));
        // Registered receivers run on the main looper, so it must be idled before the sent
        // broadcasts are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> answers = new ArrayList<String>();
        // Answers come in two forms: MCT events, which carry an id and a description, and launcher
        // data-collection events, recorded by action and id. Any other broadcast is skipped.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.hasExtra("MCT_EVENT_ID")) {
                answers.add(sent.getIntExtra("MCT_EVENT_ID", 0) + " " + sent.getStringExtra("MCT_EVENT_ID_DSC"));
            } else if (sent.hasExtra("LAUNCHER_DC_EVENT_ID")) {
                answers.add(sent.getAction() + " " + sent.getIntExtra("LAUNCHER_DC_EVENT_ID", 0));
            }
        }
        // Three answers are expected in send order: 24 and 27 with their descriptions, then a
        // launcher_dc_event with id 1.
        assertEquals("[24 Invalid Content Selection parameter, 27 Invalid QR Code parameter,"
                + " com.minonia.mct.android.ui.launcher_dc_event 1]", answers.toString());
        helper.releaseResources();
    }

    /** A calling app's category selection replaces the last one; all categories may end in ";". */
    @Test
    public void eachCategorySelectionReplacesTheLastOne() {
        HeadlessMCTHelperRoot helper = new HeadlessMCTHelperRoot(null, app, app, "user", "lcid");

        // The second call names only contacts, and the checks below show photos dropped, so a new
        // selection replaces the old one rather than merging with it.
        helper.setCategoryMode("hide", "contacts.sync:all;photos.sync:all;");
        helper.setCategoryMode("hide", "contacts.sync:all;");
        assertTrue(helper.isCategorySelected("contacts.sync"));
        assertFalse(helper.isCategorySelected("photos.sync"));

        // as a partial transfer of command 10 spells every category picked
        helper.setCategoryMode("hide", "all.sync:all;");
        // all.sync selects photos.sync even though no call named it. Its timespan reads -1.
        assertTrue(helper.isCategorySelected("photos.sync"));
        assertEquals(-1, helper.getCategoryTimespan("photos.sync"));
        helper.releaseResources();
    }
}
