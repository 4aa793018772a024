/*
 * Checks that an upload through DCHelper passes every data-collection table to DCNative, and that
 * saved progress carries into a later upload. Before each test, the recorded native state and
 * DCHelper's static initialized flag are reset, so no test inherits rows or initialization from
 * another. The static otgTransfer flag is switched on for each test and switched back off after
 * it.
 */
package com.minonia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.datacollector.DataCollectionTest;
import com.minonia.p2p.containers.datacollector.MergedCollection;
import com.minonia.p2p.containers.datacollector.MergedDataCollectionProgress;
import com.minonia.util.LogImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The upload hands every table of both halves to the DC library and keeps its progress. */
@RunWith(RobolectricTestRunner.class)
public class DCHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Both of these are static, so without this reset a previous test's recorded rows and its
        // initialization would carry over.
        DCNative.reset();
        DCHelper.initialized = false;
        DataCollection.otgTransfer = true;
    }

    @After
    public void tearDown() {
        // Restores the shared static flag, since other tests running in the same JVM read it.
        DataCollection.otgTransfer = false;
    }

    @Test
    public void uploadHandsEveryTableToTheLibrary() {
        DataCollection target = DataCollectionTest.filled("TargetPhone");
        target.setRemoteCollection(DataCollectionTest.filled("SourcePhone"));

        upload(target);

        assertEquals(new HashSet<String>(Arrays.asList("MCTDataCollection", "MCTAccount", "MCTApplication", "MCTDevice",
                "MCTNetworking", "MCTAdditional", "MCTContent", "MCTErrors", "MCTPages", "MCTPageInteractions",
                "MCTFunctionalDuration", "MCTUserFeedback", "MCTOTG")), DCNative.data.keySet());
        // With a target plus a remote source collection, each table holds two rows, except
        // MCTDataCollection, which holds one. The table name is passed as the message, so a
        // failure names the table.
        for (String table : DCNative.data.keySet()) {
            List<String> rows = DCNative.data.get(table);
            assertEquals(table, table.equals("MCTDataCollection") ? 1 : 2, rows.size());
        }
        // Rows come source first and target second, as these two MCTDevice checks show.
        assertTrue(DCNative.data.get("MCTDevice").get(0).contains("SourcePhone"));
        assertTrue(DCNative.data.get("MCTDevice").get(1).contains("TargetPhone"));
        assertTrue(DCNative.data.get("MCTDataCollection").get(0).contains("target"));
        // The Java literal is a backslash followed by t, so the two feedback texts are expected
        // joined by that two-character sequence, not by a real tab.
        assertTrue(DCNative.data.get("MCTUserFeedback").get(1).contains("fine, thanks\\tall good"));
        assertEquals("MCT", DCNative.clientId);
    }

    @Test
    public void progressIsSavedAndResumed() {
        upload(DataCollectionTest.filled("TargetPhone"));

        // No contents and no device this time: the content progress of the first upload stays.
        DCHelper second = upload(new DataCollection());

        MergedDataCollectionProgress progress = second.loadProgress();
        assertEquals(Boolean.TRUE, progress.getTarget().get("MCTContent"));
        // After the second upload MCTDevice reads FALSE, so its progress is not kept from the
        // first upload the way content progress is.
        assertEquals(Boolean.FALSE, progress.getTarget().get("MCTDevice"));
    }

    /**
     * Builds a new helper on every call, with client id "MCT", owner, agent and version "1.0",
     * around a MergedCollection of the given data. Anything shared between calls goes through what
     * DCHelper stores.
     */
    private DCHelper upload(DataCollection collection) {
        DCHelper helper = new DCHelper(context, new LogImpl(), "MCT", new MergedCollection(collection), "owner", "agent", "1.0");
        helper.upload();
        return helper;
    }
}
