/*
 * Builds a progress Status with two ItemCategory entries, a current category and a byte figure,
 * writes it to JSON text and parses it back. The copy must equal the original, and the status name
 * must map back to the progress enum constant.
 */
package com.minonia.p2p.containers;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A progress status sent as JSON reads back equal. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    @Test
    public void progressStatusRoundTrip() throws Exception {
        Status status = new Status("progress", new ItemCategory[] {
                new ItemCategory("photos.sync", 10, 4, 1, 50000L, 20000L),
                new ItemCategory("messages.sync", 2, 0, 0, 300L, 0L)}, "photos.sync", 7000L);

        // Going through toString and a new JSONObject tests the text form, not only the object
        // tree.
        Status read = new Status(new JSONObject(status.toJson().toString()));

        assertEquals(status, read);
        assertEquals(Status.Statuses.progress, read.getStatus());
    }
}
