/*
 * Fills a DataCollection through its accessors, writes it to JSON text, parses it into a new
 * collection and requires the second write to match the first. It also checks a page interaction
 * and an error count. filled is public static so MergedCollectionTest can use it as the source's
 * collection.
 */
package com.minonia.p2p.containers.datacollector;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** A collection sent between the phones as JSON reads back with every table. */
@RunWith(RobolectricTestRunner.class)
public class DataCollectionTest {

    @Test
    public void jsonFormKeepsEveryTable() throws Exception {
        DataCollection sent = filled("Pixel");

        DataCollection read = new DataCollection(new JSONObject(sent.toJson().toString()));

        // Comparing the two written strings checks that reading keeps every table and that the
        // same content is written the same way.
        assertEquals(sent.toJson().toString(), read.toJson().toString());
        // addAction on MCT_FeedbackPage is stored as that page's first interaction, with the
        // action under "action".
        assertEquals("Cancel", read.getPages().getPageMap().get("MCT_FeedbackPage").getInteractions().get(0).get("action"));
        // A single addError(202) gives a count of 1 under key 202.
        assertEquals(Integer.valueOf(1), read.getErrors().getErrorMap().get(202));
    }

    /** A collection filled the way the screens fill it. */
    public static DataCollection filled(String model) {
        // The values mix strings, ints, longs and a Date. The comment holds a tab, so the JSON
        // text has to escape it.
        DataCollection dc = new DataCollection();
        dc.setRole("source");
        dc.setTransferId("t-1");
        dc.getAccount().put("mdn", "5550100");
        dc.getApplication().put("notification_launch", "false");
        // Date(0) keeps the end date the same on every run, so the written strings can be
        // compared.
        dc.getApplication().setEndDate(new Date(0));
        dc.getDevice().put("model", model);
        dc.getNetworking().put("link_speed", 72);
        dc.getFunctionalDuration().put("total_payload", 5000L);
        dc.getFunctionalDuration().put("transfer_status", "success");
        dc.getFeedback().setComment("fine, thanks\tall good");
        dc.getOtg().put("status", "300");
        dc.getNpValues().putAdditionalValue("try_later", "false");
        dc.getNpValues().setStoreApp();
        Content content = new Content();
        content.put("name", "photos.sync");
        content.put("transferred_items", 4);
        dc.getContents().getContentList().add(content);
        dc.getErrors().addError(202);
        // The landing page gets a shown-then-hidden pair.
        dc.getPages().pageShown("MCT_LandingPage");
        dc.getPages().pageHidden("MCT_LandingPage");
        dc.getPages().addAction("MCT_FeedbackPage", "Cancel");
        return dc;
    }
}
