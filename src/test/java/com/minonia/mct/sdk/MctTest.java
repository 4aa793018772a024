/*
 * Before each test, fills a test phone in a temporary folder and initializes the Mct singleton
 * with a p2p manager and the repository "repository". Each test then runs the source scan through
 * getItemCollection. A Recorder collects each category's completion count and any errors from the
 * progress callbacks. One test grants the contacts and SMS permissions and checks the counts, the
 * written files and the saved inventory. The other denies those permissions and checks how the
 * affected categories are reported.
 */
package com.minonia.mct.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.minonia.mct.sdk.content.transfer.db.DB_SOURCE_SIDE;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.PeerToPeerRemoteStorageManager;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.storage.factory.impl.FileOutputStreamFactoryImpl;
import com.minonia.storage.io.StreamOutputCollection;
import com.minonia.testing.FakeWallpaperManager;
import com.minonia.testing.NoProgress;
import com.minonia.testing.TestPhone;
import com.minonia.util.LogImpl;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipFile;

/** The source's content scan, run as the app runs it: Mct.initialize, then getItemCollection("p2p"). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeWallpaperManager.class)
public class MctTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so every test starts with an empty Recorder.
     */
    private final Recorder progress = new Recorder();

    /** Keeps the last count each category reported, and any errors. */
    private static class Recorder extends NoProgress {
        final Map<String, Long> categories = new ConcurrentHashMap<String, Long>();
        final Map<String, Exception> errors = new ConcurrentHashMap<String, Exception>();

        public void onError(Exception e) {
            // Errors not tied to a category all share one key, so a later one replaces an earlier
            // one.
            errors.put("", e);
        }

        public void onCategoryProgress(String category, ProgressInfo progressInfo) {
            // putIfAbsent marks a category with -1 only if it has no entry yet, so later progress
            // never overwrites a completion count.
            categories.putIfAbsent(category, -1L);
        }

        public void onCategoryError(String category, Exception e) {
            errors.put(category, e);
        }

        public void onCategoryComplete(String category, long count) {
            // The completion count replaces any -1 mark. A category still at -1 at the end
            // reported progress but never completed.
            categories.put(category, count);
        }
    }

    @Before
    public void initialize() throws Exception {
        // The content goes under this test's temporary root, which is fresh for each test.
        TestPhone.fill(context, folder.getRoot());
        LogImpl log = new LogImpl();
        Map<String, RemoteStorageManager> managers = new HashMap<String, RemoteStorageManager>();
        managers.put("p2p", new PeerToPeerRemoteStorageManager(log));
        Mct.getInstance().initialize(context, log, managers, new FileOutputStreamFactoryImpl(new StreamOutputCollection()),
                "repository", null, false, false, new ArrayList<String>());
    }

    @Test
    public void scanListsEachCategoryWritesItsFilesAndSavesTheInventory() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);

        ItemCollection items = Mct.getInstance().getItemCollection("p2p", progress);

        // The error map is the assertion message, so a failure shows which categories failed and
        // why.
        assertTrue(progress.errors.toString(), progress.errors.isEmpty());
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        // Standard categories are counted from their item, and media categories from
        // getMediaCount. The TreeMap sorts both by name for the string comparison.
        for (String category : items.getStandardCategories()) {
            counts.put(category, items.getItem(category).getCount());
        }
        for (String category : items.getMediaCategories()) {
            counts.put(category, items.getMediaCount(category));
        }
        // mms.sync.attachments counts 0 here, while its zip below holds one entry, so this count
        // is not the number of attachments.
        assertEquals("{calllogs.sync=2, contacts.sync=2, document.sync=1, mms.sync=1, mms.sync.attachments=0,"
                + " music.sync=1, photos.sync=1, settings.sync=2, sms.sync=2, videos.sync=1, wallpapers=1, wifi=1}",
                counts.toString());
        String vcards = FileUtils.readFileToString(new File(items.getItem("contacts.sync").getPath()), StandardCharsets.UTF_8);
        assertTrue(vcards, vcards.contains("<item-list count=\"2\">") && vcards.contains("FN:Alan Turing"));
        String sms = FileUtils.readFileToString(new File(items.getItem("sms.sync").getPath()), StandardCharsets.UTF_8);
        assertTrue(sms, sms.contains("hello") && sms.contains("bye"));
        String mms = FileUtils.readFileToString(new File(items.getItem("mms.sync").getPath()), StandardCharsets.UTF_8);
        assertTrue(mms, mms.contains("look"));
        // The attachments item is a zip archive, and it is closed after its entry count is read.
        ZipFile attachments = new ZipFile(items.getItem("mms.sync.attachments").getPath());
        assertEquals(1, attachments.size());
        attachments.close();
        assertTrue(new File(items.getItem("calllogs.sync").getPath()).length() > 0);
        // DB_SOURCE_SIDE reads back the saved inventory, which must equal the collection the scan
        // returned. It is closed after the wallpaper check.
        DB_SOURCE_SIDE saved = new DB_SOURCE_SIDE(context, false);
        assertEquals(items, saved.getItemCollection(null, ""));
        assertEquals(1, saved.getSettings().getWallpapers().getWallpaperList().size());
        saved.close();
        // The Recorder's map differs from the item counts: it has messages.sync at 3 and no entry
        // for mms.sync.attachments.
        assertEquals("{calllogs.sync=2, contacts.sync=2, document.sync=1, messages.sync=3, mms.sync=1, music.sync=1,"
                + " photos.sync=1, settings.sync=2, sms.sync=2, videos.sync=1, wallpapers=1, wifi=1}",
                new TreeMap<String, Long>(progress.categories).toString());
    }

    @Test
    public void categoriesWithoutPermissionAreReportedAsDenied() throws Exception {
        // Only contacts and SMS are denied, so call logs can still be read.
        shadowOf(context).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);

        ItemCollection items = Mct.getInstance().getItemCollection("p2p", progress);

        // Contacts yields no item at all, while sms and mms are present with a denied status and
        // call logs still count 2.
        assertNull(items.getItem("contacts.sync"));
        assertEquals("source_perm_denied", items.getItem("sms.sync").getStatus());
        assertEquals("source_perm_denied", items.getItem("mms.sync").getStatus());
        assertEquals(2, items.getItem("calllogs.sync").getCount());
        File contactsStatus = new File(context.getCacheDir(), "contacts-status");
        // contacts-status may appear only after the scan returns, so the test waits up to five
        // seconds (50 rounds of 100 ms) before reading it.
        for (int i = 0; i < 50 && !contactsStatus.exists(); i++) {
            Thread.sleep(100);
        }
        assertEquals("denied:denied", FileUtils.readFileToString(contactsStatus, StandardCharsets.UTF_8));
    }
}
