/*
 * Writes a filled collection as the source's JSON and attaches it as the remote half of a target
 * wrapper whose model is TargetPhone. The merge is then prepared. The session id set on the
 * merge's metadata before prepare must reach both halves, and the target must carry the source's
 * transfer id.
 */
package com.minonia.p2p.containers.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.minonia.dc.DataCollectionWrapper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The source's collection received by the target is merged with the target's own for upload. */
@RunWith(RobolectricTestRunner.class)
public class MergedCollectionTest {

    @Test
    public void targetCollectionMergesTheReceivedSource() throws Exception {
        String sentBySource = DataCollectionTest.filled("SourcePhone").toJson().toString();
        DataCollectionWrapper target = new DataCollectionWrapper();
        target.getDataCollection().getDevice().put("model", "TargetPhone");
        // Parsing from JSON text gives the target the source's collection in the form it arrives
        // between phones.
        target.setRemoteCollection(new DataCollection(new JSONObject(sentBySource)));

        MergedCollection merged = new MergedCollection(target.getDataCollection());
        merged.getMetadata().setSessionId("session-7");
        merged.prepare();

        assertEquals("SourcePhone", merged.getSource().getDevice().get("model"));
        // The merge keeps the wrapper's collection object itself as its target, so what prepare
        // changes shows on that object.
        assertSame(target.getDataCollection(), merged.getTarget());
        assertEquals("session-7", merged.getSource().get("session_id"));
        assertEquals("session-7", merged.getTarget().get("session_id"));
        // t-1 was set only in the source's collection by filled, so it reaches the target through
        // prepare.
        assertEquals("t-1", merged.getTarget().get("transfer_id"));
    }
}
