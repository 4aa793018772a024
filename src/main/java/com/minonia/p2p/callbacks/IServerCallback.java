package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.Contact;
import com.minonia.p2p.containers.Content;
import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.handlers.server.ChunkedResponse;

import java.io.InputStream;
import java.util.Map;

/**
 * What the source answers the target's requests with. Streams are closed by the server; null
 * means the source has none.
 */
public interface IServerCallback {

    FeedbackScore getFeedbackScore();

    /** The inventory; params are the request's parameters, headers its headers. */
    IGetItemCollectionResult getItems(Map<String, String> params, Map<String, String> headers);

    Item getItem(String id);

    String generatePin(int pinLength);

    void message(Status status);

    Contact[] getContacts();

    GetContactsInfo getContactsInfo();

    InputStream getCallLogs();

    /** The source's SourceInfo; params carry the target's as "get-source-info". */
    SourceInfo getSourceInfo(Map<String, String> params);

    InputStream getMessages();

    InputStream getMessagesByType(String messageType);

    InputStream getMessagesAttachments();

    RawContentResult getRawContent();

    InputStream getVCards();

    DataCollection getDataCollection();

    void ping();

    ChunkedResponse getChunkedItem();

    Content getItemThumb();

    InputStream getAggregatedContacts();

    Settings getSettings();
}
