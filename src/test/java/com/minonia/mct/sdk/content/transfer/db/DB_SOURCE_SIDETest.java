/*
 * Saves a scanned inventory (one standard call log item and one photo under photos.sync) and a
 * Settings object through one source-side database, then reads them back through two more
 * source-side instances on the same context: one opened with false, compared by equality and
 * settings JSON, and one looked up by item name and id. The calls run in order: save items, flush,
 * save settings, then read. Last, the target-side DB on the same context shows no items and no
 * settings, so the two sides keep separate stores.
 */
package com.minonia.mct.sdk.content.transfer.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.settings.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** The source side keeps the scanned inventory and settings for the server, apart from the target's. */
@RunWith(RobolectricTestRunner.class)
public class DB_SOURCE_SIDETest {

    @Test
    public void savedInventoryComesBackAsTheServerReadsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ItemCollection inventory = new ItemCollection();
        inventory.putStandardItem("calllogs.sync", new Item("calllogs.sync", "/cache/calls.json", "pending", 120L, 7));
        Item photo = new Item("4711", "/sdcard/DCIM/a.jpg", "", "pending", 2048L, new Date(1500000000000L));
        inventory.addMediaItem(photo, "photos.sync");
        Settings settings = new Settings(new JSONObject("{\"wifi\":[{\"ringvolume\":5}]}"));

        // As Mct.getItemCollection("p2p") saves the scan.
        DB_SOURCE_SIDE db = new DB_SOURCE_SIDE(context);
        db.saveItems(inventory);
        // The flush comes before any other instance is opened, since the readers below compare
        // against what this writer has stored by then.
        db.flush();
        db.saveSettings(settings);

        // As ItemCollectionResult and ServerCallbacks read it.
        DB_SOURCE_SIDE reader = new DB_SOURCE_SIDE(context, false);
        assertEquals(inventory, reader.getItemCollection(null, ""));
        assertEquals(settings.toJson().toString(), reader.getSettings().toJson().toString());
        reader.close();
        DB_SOURCE_SIDE server = new DB_SOURCE_SIDE(context);
        // The standard item is found by its key, the media item by its id, "4711".
        assertEquals("/cache/calls.json", server.getItemByName("calllogs.sync").getPath());
        assertEquals(photo, server.getItemById("4711"));
        server.close();

        // Same context as the source-side writer, yet its count is 0.
        DB target = new DB(context);
        assertEquals(0, target.getItemCount());
        assertNull(target.getSettings());
        target.close();
        db.close();
    }
}
