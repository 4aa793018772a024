package com.minonia.testing;

import com.minonia.p2p.callbacks.GetContactsInfo;
import com.minonia.p2p.callbacks.IGetItemCollectionResult;
import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.callbacks.RawContentResult;
import com.minonia.p2p.containers.Contact;
import com.minonia.p2p.containers.Content;
import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.handlers.server.ChunkedResponse;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A source phone for p2p tests, answering as the transfer service's ServerCallbacks does: the
 * scan's partial inventory until its progress reaches 100, then the full one; items by id; its
 * settings and SourceInfo; the PIN it shows. It records the status messages and PIN requests.
 */
public class FakeServerCallbacks implements IServerCallback {

    public volatile int progress;
    public volatile ItemCollection items = new ItemCollection();
    public volatile Settings settings;
    public volatile SourceInfo sourceInfo = new SourceInfo("android", "1", "2.1", "2.1", "14.3.0.0", "");
    public volatile String clientSourceInfo;
    public final List<Status> messages = new CopyOnWriteArrayList<Status>();
    public final List<String> pins = new CopyOnWriteArrayList<String>();

    @Override
    public IGetItemCollectionResult getItems(Map<String, String> params, Map<String, String> headers) {
        return new IGetItemCollectionResult() {
            @Override
            public ItemCollection getFullCollection() {
                return progress == 100 ? items : null;
            }

            @Override
            public ItemCollection getCurrentCollection() {
                return items;
            }

            @Override
            public int getProgress() {
                return progress;
            }
        };
    }

    @Override
    public Item getItem(String id) {
        for (String category : items.getMediaCategories()) {
            Item item = items.getItems(category).get(id);
            if (item != null) {
                return item;
            }
        }
        return items.getItem(id);
    }

    @Override
    public String generatePin(int pinLength) {
        pins.add("1234");
        return "1234";
    }

    @Override
    public void message(Status status) {
        messages.add(status);
    }

    @Override
    public SourceInfo getSourceInfo(Map<String, String> params) {
        clientSourceInfo = params.get("get-source-info");
        return sourceInfo;
    }

    @Override
    public Settings getSettings() {
        return settings;
    }

    @Override
    public void ping() {
    }

    @Override
    public FeedbackScore getFeedbackScore() {
        return null;
    }

    @Override
    public Contact[] getContacts() {
        return null;
    }

    @Override
    public GetContactsInfo getContactsInfo() {
        return null;
    }

    @Override
    public InputStream getCallLogs() {
        return null;
    }

    @Override
    public InputStream getMessages() {
        return null;
    }

    @Override
    public InputStream getMessagesByType(String messageType) {
        return null;
    }

    @Override
    public InputStream getMessagesAttachments() {
        return null;
    }

    @Override
    public RawContentResult getRawContent() {
        return null;
    }

    @Override
    public InputStream getVCards() {
        return null;
    }

    @Override
    public DataCollection getDataCollection() {
        return null;
    }

    @Override
    public ChunkedResponse getChunkedItem() {
        return null;
    }

    @Override
    public Content getItemThumb() {
        return null;
    }

    @Override
    public InputStream getAggregatedContacts() {
        return null;
    }
}
