package com.minonia.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minonia.p2p.callbacks.IGetSettingsCallback;
import com.minonia.p2p.callbacks.IGetSourceInfoCallback;
import com.minonia.p2p.callbacks.IItemCollectionCallback;
import com.minonia.p2p.callbacks.IMessageCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Progress;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.testing.FakeServerCallbacks;
import com.minonia.testing.TestPeers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A target's Client and a source's Server on 127.0.0.1, called the way the transfer service calls them. */
@RunWith(RobolectricTestRunner.class)
public class ClientServerTest {

    private final FakeServerCallbacks source = new FakeServerCallbacks();
    private Server server;

    @Before
    public void startSource() throws Exception {
        server = TestPeers.startSource(source, "key-1234");
    }

    @After
    public void stopSource() {
        server.stop();
    }

    @Test
    public void inventoryIsPartialUntilTheScanEnds() throws Exception {
        source.items.putStandardItem("contacts.sync", new Item("contacts.sync", "/c.vcf", "pending", 10L, 3));
        source.progress = 40;
        Client client = TestPeers.prepareTarget(server, "key-1234");

        Answers first = new Answers();
        client.getItems(10000, null, 0, true, first);
        source.items.addMediaItem(new Item("7", "/p.jpg", "", "pending", 5L, new Date(0)), "photos.sync");
        source.progress = 100;
        Answers second = new Answers();
        client.getItems(10000, null, 0, true, second);

        assertEquals("notReadyPartial 40", first.answers.get(0));
        assertTrue(new JSONObject(first.partial).getJSONObject("standard").has("contacts.sync"));
        assertEquals(source.items, second.answers.get(0));
    }

    @Test
    public void targetReadsSettingsAndSourceInfo() throws Exception {
        source.settings = new Settings(new JSONObject().put("bookmarks", new JSONArray().put("http://a.example")));
        Client client = TestPeers.prepareTarget(server, "key-1234");

        Answers answers = new Answers();
        client.getSettings(10000, answers);
        client.getSourceInfo(10000, answers);

        assertEquals(source.settings.toJson().toString(), ((Settings) answers.answers.get(0)).toJson().toString());
        assertEquals(source.sourceInfo.asJson().toString(), ((SourceInfo) answers.answers.get(1)).asJson().toString());
        assertEquals("ios", new SourceInfo(source.clientSourceInfo).getOs());
    }

    @Test
    public void statusMessagesReachTheSource() throws Exception {
        Client client = TestPeers.prepareTarget(server, "key-1234");
        Status progress = new Status("progress", new ItemCategory[] {
                new ItemCategory("photos.sync", 2, 1, 0, 10L, 5L)}, "photos.sync", 900L);

        Answers answers = new Answers();
        client.sendStatus(new Status(Status.Statuses.started), 10000, answers);
        client.sendStatus(progress, 10000, answers);

        assertEquals(2, source.messages.size());
        assertEquals(Status.Statuses.started, source.messages.get(0).getStatus());
        assertEquals(progress, source.messages.get(1));
    }

    @Test
    public void targetWithAnotherPinKeyIsRefused() throws Exception {
        Client client = TestPeers.prepareTarget(server, "key-9999");

        Answers answers = new Answers();
        client.request(10000, "target", answers);
        client.getItems(10000, null, 0, true, answers);
        client.getSettings(10000, answers);

        assertEquals(1, source.pins.size());
        assertEquals("success", answers.answers.get(0));
        assertEquals("unauthorized", answers.answers.get(1));
        assertEquals("unauthorized", answers.answers.get(2));
    }

    /** Records what the client answers, in order. */
    private static class Answers implements IItemCollectionCallback, IGetSettingsCallback,
            IGetSourceInfoCallback, IMessageCallback {

        final List<Object> answers = new ArrayList<Object>();
        String partial;

        @Override
        public void success(ItemCollection items) {
            answers.add(items);
        }

        @Override
        public void notReady(int percentage, Progress progress) {
            answers.add("notReady " + percentage);
        }

        @Override
        public void notReadyPartial(int percentage, String partialId) {
            answers.add("notReadyPartial " + percentage);
            partial = partialId;
        }

        @Override
        public void success(Settings settings) {
            answers.add(settings);
        }

        @Override
        public void success(SourceInfo sourceInfo) {
            answers.add(sourceInfo);
        }

        @Override
        public SourceInfo getTargetSourceInfo() {
            return new SourceInfo("ios", "2", "1.0", "1.0", "14.3.0.0", "");
        }

        @Override
        public String getSourceInfoFormat() {
            return "1";
        }

        @Override
        public void success() {
            answers.add("success");
        }

        @Override
        public void error(P2PException result) {
            answers.add(result);
        }

        @Override
        public void unauthorized() {
            answers.add("unauthorized");
        }
    }
}
