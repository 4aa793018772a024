/*
 * Adds two categories to a tally and applies an in-flight adjustment to check the byte totals,
 * then shows that completion waits on each category's file count, not its bytes.
 */
package com.minonia.p2p.containers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Tallies: byte totals over the categories, the in-flight adjustment, and completion by files. */
public class AllTransferableCategoriesTest {

    @Test
    public void talliesCountBytesAndFiles() {
        AllTransferableCategories tally = new AllTransferableCategories();
        TransferableCategory photos = new TransferableCategory("photos.sync", 2, 1000L, 400L);
        photos.setTransferredFiles(1);
        TransferableCategory sms = new TransferableCategory("sms.sync", 1, 200L, 0L);
        sms.setTransferredFiles(1);
        tally.add(photos);
        tally.add(sms);

        // Worked numbers: the sizes sum to 1200 and the fourth constructor values to 400 + 0 =
        // 400. The adjustment of 100 leaves 300 remaining, so 1200 − 300 = 900 transferred.
        tally.adjustTransferred(100L);
        assertEquals(300L, tally.getBytesRemaining());
        assertEquals(900L, tally.getBytesTransferred());
        // Still incomplete: photos has 1 of its 2 files, even though sms has its one.
        assertFalse(tally.isComplete());

        // With no byte change, 2 of 2 files makes the tally complete.
        photos.setTransferredFiles(2);
        assertTrue(tally.isComplete());
    }
}
