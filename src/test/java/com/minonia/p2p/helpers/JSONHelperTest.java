/*
 * Checks that an ItemCollection with two standard items, one media item and an info property
 * survives JSONHelper's write and parse unchanged.
 */
package com.minonia.p2p.helpers;

import static org.junit.Assert.assertEquals;

import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The inventory sent between the phones reads back as the collection that was written. */
@RunWith(RobolectricTestRunner.class)
public class JSONHelperTest {

    @Test
    public void itemCollectionRoundTrip() throws Exception {
        ItemCollection items = new ItemCollection();
        items.putStandardItem("contacts.sync", new Item("contacts.sync", "/cache/c.vcf", "pending", 2048L, 12));
        Item sms = new Item("sms.sync", "", "pending", 0L, 40);
        sms.setType("sms");
        items.putStandardItem("sms.sync", sms);
        // The media item uses the constructor with a Date and is filed under photos.sync, so both
        // kinds of item cross the wire.
        items.addMediaItem(new Item("-123", "/sdcard/a.jpg", "", "pending", 5000L, new Date(1500000000000L)), "photos.sync");
        // An info property is added so the equality check also covers the info block.
        items.getInfo().getProperties().put("contacts.sync.nonTransferrable", "3");

        String wire = new JSONHelper().toJson(items).toString();
        ItemCollection read = JSONHelper.parseItemCollection(new JSONObject(wire));

        assertEquals(items, read);
        // Two standard items plus one media item give three.
        assertEquals(3, read.getItemCount());
    }
}
