/*
 * Builds a SourceInfo with one connection and one protocol, writes it with asJson, parses that
 * text with the String constructor and checks the second instance writes identical JSON.
 */
package com.minonia.p2p.events;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A SourceInfo sent as JSON text reads back to the same JSON. */
@RunWith(RobolectricTestRunner.class)
public class SourceInfoTest {

    @Test
    public void sourceInfoRoundTrip() throws Exception {
        SourceInfo info = new SourceInfo(SourceInfo.Os.android.toString(), "1", "3.2", "3.2",
                "14.3.0.0", "9999");
        info.setContactsFormat("1");
        info.addConnection(true, "WIFI", "CONNECTED", "54", "Home", "", "");
        info.addProtocol(true, "HTTP");

        String written = info.asJson().toString();

        // Comparing the text catches any field the parser drops.
        assertEquals(written, new SourceInfo(written).asJson().toString());
    }
}
