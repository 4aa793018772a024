package com.minonia.mct.sdk.content.transfer.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.Map;

/**
 * The transfer takes the pending items first, one per category, then walks the cursor over the
 * selected items still pending; a failed try stays pending for the next pass, a failed last try
 * and a transferred item are not walked again.
 */
@RunWith(RobolectricTestRunner.class)
public class DBTest {

    @Test
    public void cursorWalksThePendingItemsAsTheTransferPassesDo() {
        Context context = RuntimeEnvironment.getApplication();
        ItemCollection inventory = new ItemCollection();
        inventory.putStandardItem("contacts.sync", new Item("contacts.sync", "/s/c.vcf", "pending", 10L, 2));
        for (String id : new String[] {"a", "b", "c"}) {
            inventory.addMediaItem(new Item(id, "/s/" + id, "", "pending", 1L, new Date()), "music.sync");
        }
        DB db = new DB(context);
        db.saveItems(inventory);
        db.startTransfer("music.sync", true, -1);

        // Pass 1: the pending items, one per category, then the cursor.
        Map<String, Item> pending = db.getItemsByStatus("pending");
        assertEquals("[contacts.sync, music.sync]", pending.keySet().toString());
        db.markItemTransferred("contacts.sync", pending.get("contacts.sync"));
        db.markItemTransferred("music.sync", pending.get("music.sync"));
        ItemInfo next = db.getNextItem();
        assertEquals("music.sync", next.getCategory());
        String failing = next.getItem().getId();
        next.getItem().setErrorCount(5);
        db.updateItem("music.sync", next.getItem(), false);
        next = db.getNextItem();
        db.markItemTransferred(next.getCategory(), next.getItem());
        assertNull(db.getNextItem());

        // The last pass: the failed item comes back, and fails for good.
        db.resetCursor();
        next = db.getNextItem();
        assertEquals(failing, next.getItem().getId());
        assertEquals(5, next.getItem().getErrorCount());
        db.updateItem("music.sync", next.getItem(), true);
        db.resetCursor();
        assertNull(db.getNextItem());
        assertEquals(3, db.getItemCollection(null, "transferred").getItemCount());
        db.close();
    }
}
