/*
 * Stores an inventory through the plain DB, then selects from it through the target-side database
 * and reads the tallies through a fresh DB, with all three instances on one context so each step
 * sees what the previous one stored. The inventory holds one sms.sync standard item and two photos
 * dated 10 and 200 days back. A 90-day span keeps only the newer photo, and once that single
 * pending photo is marked transferred the tallies report nothing remaining and completion.
 */
package com.minonia.mct.sdk.content.transfer.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.TransferableCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

/**
 * On the target, the received inventory is chosen by category and time span, and the transfer's
 * tallies count the chosen items.
 */
@RunWith(RobolectricTestRunner.class)
public class DB_TARGET_SIDETest {

    /**
     * A day in milliseconds, 86,400,000, kept as long because 200 * DAY is 17,280,000,000, past
     * the int range.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void categoriesAreSelectedWithATimeSpanAndTallied() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        ItemCollection inventory = new ItemCollection();
        inventory.putStandardItem("sms.sync", new Item("sms.sync", "/s/sms.json", "pending", 300L, 40));
        inventory.addMediaItem(new Item("new", "/s/new.jpg", "", "pending", 1000L, new Date(now - 10 * DAY)), "photos.sync");
        inventory.addMediaItem(new Item("old", "/s/old.jpg", "", "pending", 5000L, new Date(now - 200 * DAY)), "photos.sync");
        // As ItemCollectionCallback stores the inventory received from the source.
        DB received = new DB(context);
        // Cleared first so nothing stored before adds to the counts asserted below.
        received.clear();
        received.saveItems(inventory);
        received.close();

        // As Mct does for the selection screens.
        DB_TARGET_SIDE db = new DB_TARGET_SIDE(context);
        // With 90 days, the photo 10 days old is in and the one 200 days old is out, so
        // photos.sync counts 1 item of 1000 bytes rather than 2 of 6000; sms.sync does not appear
        // in the list.
        List<TransferableCategory> lastQuarter = db.getTransferableCategories(90, false);
        assertEquals(1, lastQuarter.size());
        assertEquals("photos.sync", lastQuarter.get(0).getName());
        assertEquals(1, lastQuarter.get(0).getCount());
        assertEquals(1000L, lastQuarter.get(0).getSizeInBytes());
        // Photos are selected with the same 90-day span, and sms.sync is deselected, which leaves
        // one tallied category with one 1000-byte item.
        db.startTransfer("photos.sync", true, 90);
        db.startTransfer("sms.sync", false, -1);

        // As TransferHandler reports progress.
        DB transfer = new DB(context);
        AllTransferableCategories tallies = transfer.getTallies();
        assertEquals(1, tallies.size());
        assertEquals(1, tallies.get(0).getCount());
        assertEquals(1000L, tallies.get(0).getRemaining());
        // The one pending photo is marked transferred, so remaining bytes drop from 1000 to 0 and
        // the tallies report complete.
        transfer.markItemTransferred("photos.sync", transfer.getItemsByStatus("pending").get("photos.sync"));
        tallies = transfer.getTallies();
        assertEquals(1, tallies.get(0).getTransferredFiles());
        assertEquals(0L, tallies.getBytesRemaining());
        assertEquals(true, tallies.isComplete());
        transfer.close();
        db.close();
    }
}
