package com.minonia.mct.sdk.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.minonia.mct.sdk.content.transfer.utilities.LocalStorage;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.p2p.Server;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.testing.FakeServerCallbacks;
import com.minonia.testing.TestPeers;
import com.minonia.util.LogImpl;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/** The target downloads the source's items over p2p as the TransferHandler asks for them. */
@RunWith(RobolectricTestRunner.class)
public class PeerToPeerRemoteStorageManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final FakeServerCallbacks source = new FakeServerCallbacks();
    private final List<Object> events = new ArrayList<Object>();
    private Server server;
    private PeerToPeerRemoteStorageManager storage;

    @Before
    public void pair() throws Exception {
        server = TestPeers.startSource(source, "key-1234");
        storage = new PeerToPeerRemoteStorageManager(new LogImpl());
        storage.initialize(TestPeers.prepareTarget(server, "key-1234"),
                new LocalStorage(new File(folder.getRoot(), "target").getPath()), 10000, new byte[4096]);
    }

    @After
    public void stopSource() {
        server.stop();
    }

    @Test
    public void twoItemsArriveByteForByte() throws Exception {
        byte[] photo = new byte[300000];
        new Random(1).nextBytes(photo);
        byte[] vcards = "BEGIN:VCARD\r\nFN:Ann\r\nEND:VCARD\r\n".getBytes("UTF-8");
        Item photoItem = new Item("7", sourceFile("IMG_1.jpg", photo), "", "pending", photo.length, new Date(0));
        Item contactsItem = new Item("contacts.sync", sourceFile("contacts.vcf", vcards), "pending", vcards.length, 1);
        source.items.addMediaItem(photoItem, "photos.sync");
        source.items.putStandardItem("contacts.sync", contactsItem);

        assertArrayEquals(photo, download(photoItem));
        assertEquals("complete", events.get(events.size() - 1));
        assertArrayEquals(vcards, download(contactsItem));
        assertEquals("complete", events.get(events.size() - 1));
    }

    @Test
    public void settingsItemArrivesAsSettings() throws Exception {
        Settings settings = new Settings(new JSONObject().put("userdictionary", new JSONArray().put("word")));
        byte[] json = settings.toJson().toString().getBytes("UTF-8");
        Item settingsItem = new Item("settings.sync", sourceFile("settings.sync", json), "pending", json.length, 1);
        source.items.putStandardItem("settings.sync", settingsItem);

        download(settingsItem);

        assertEquals(settings.toJson().toString(), ((Settings) events.get(events.size() - 1)).toJson().toString());
    }

    private String sourceFile(String name, byte[] content) throws Exception {
        File file = new File(folder.newFolder(), name);
        FileUtils.writeByteArrayToFile(file, content);
        return file.getPath();
    }

    private byte[] download(Item item) throws Exception {
        com.minonia.mct.sdk.transfer.File copy = storage.downloadFile(new PeerToPeerFile(item, item.getPath()), recorder());
        return FileUtils.readFileToByteArray(new File(copy.getPath()));
    }

    private RemoteStorageManager.TransferCallback recorder() {
        return new RemoteStorageManager.TransferCallback() {
            @Override
            public void onProgress(ProgressInfo progressInfo) {
            }

            @Override
            public void onError(Exception e) {
                events.add(e);
            }

            @Override
            public void onComplete() {
                events.add("complete");
            }

            @Override
            public void onSettingsReceived(Settings settings) {
                events.add(settings);
            }
        };
    }
}
