/*
 * Request handlers the p2p Server calls when a peer pulls data from this device. Most handlers
 * look up a named item in the source-side DB, such as calllogs.sync, and return a stream on its
 * file, or null when the item or the file is missing. When the remote version is newer than the
 * local one, item names and contacts data are adapted. Pin display, status, ping and item sync
 * work is handed to new threads, so the server call returns at once. Several handlers just log and
 * return null.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.Utilities;
import com.minonia.mct.sdk.content.transfer.db.DB_SOURCE_SIDE;
import com.minonia.p2p.callbacks.GetContactsInfo;
import com.minonia.p2p.callbacks.IGetItemCollectionResult;
import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.callbacks.RawContentResult;
import com.minonia.p2p.containers.Contact;
import com.minonia.p2p.containers.Content;
import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.handlers.server.ChunkedResponse;
import com.minonia.p2p.helpers.HeaderParser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Map;

class ServerCallbacks
implements IServerCallback
{
    /**
     * Wrapper whose shared state (server, context, flags) every handler reads or writes.
     */
    final ServiceWrapper owner;


    ServerCallbacks( final ServiceWrapper wrapper ) { owner = wrapper; }

    @Override
    public FeedbackScore getFeedbackScore() {

        Logging.debug( "ServiceWrapper.IServerCallback", "getFeedbackScore " );

        FeedbackScore score = Mct.getInstance().getFeedbackScore();

        Logging.debug( "ServiceWrapper.IServerCallback", "getFeedbackScore returning score :" + score.getValue("score") + " hasAppCrashedAtLeastOnce :" + score.hasAppCrashedAtLeastOnce() );

        return score;
    }

    @Override
    public IGetItemCollectionResult getItems(	final Map<String, String> paramFiles
			                					,
			                				    final Map<String, String> paramNames      )
    {
        Logging.debug( "ServiceWrapper.IServerCallback", "getItems()" );

        // Cleared so that the next getItem call starts a fresh ItemSyncRunnable.
        owner.itemRequestActive = false;

        Logging.debug( "ServiceWrapper.getItems", "request received" );

        String inventoryHeader = paramNames.get( "user-inventory" );
        if ( inventoryHeader != null)
            { Logging.debug( "ServiceWrapper.getItems", "user-inventory : " + inventoryHeader ); }

        HeaderParser headerParser = new HeaderParser( paramNames );
        // The sync starts before the result object is returned, so it may already be running when
        // the peer asks for the collection.
        if ( Utilities.isSyncRequested( headerParser ) )
            { Mct.getInstance().startSync(); }

        // paramNames becomes the result's headers and paramFiles its params. getFullCollection
        // reads user-inventory and folder from those two maps.
        return new ItemCollectionResult( this, paramNames, paramFiles );
    }

    @Override
    public Item getItem(final String targetIP )
    {
        Thread thread;

        Logging.debug( "ServiceWrapper.IServerCallback", "getItem()" );

        // Only the first getItem after a getItems starts a sync thread; the flag stays true until
        // getItems clears it.
        if ( owner.itemRequestActive == false ) {

            owner.itemRequestActive = true;

            thread = new Thread( new ItemSyncRunnable(this.owner) );
            thread.start();
        }

        DB_SOURCE_SIDE dbSourceSide = new DB_SOURCE_SIDE( owner.context );
        // targetIP is what is looked up as the item id.
        Item item = dbSourceSide.getItemById( targetIP );
        dbSourceSide.close();

        return item;
    }

    @Override
    public String generatePin(int pinLength)
    {
        String format = "%04d";

        // 10^4 is 10000, so nextInt yields 0 to 9999, and %04d pads the value, turning 42 into
        // "0042". The result always has four digits.
        int numbersLength = (int)Math.pow( 10, 4 );
        int pin = new SecureRandom().nextInt( numbersLength );

        String nominalPin = String.format(format, pin);

        Thread thread;

        // The broadcast runs on its own thread so the pin goes back to the server without waiting
        // for it.
        thread = new Thread( new PinRunnable( this, nominalPin) );
        thread.start();

        return nominalPin;
    }

    @Override
    public void message(Status vo) {

        Logging.debug("ServiceWrapper.IServerCallback", "message(), status=" + vo.getStatus().toString() );

        // Status handling is moved off the server's calling thread into StatusBroadcastThread.
        new Thread(new StatusBroadcastThread(this, vo)).start();
    }

    @Override
    public Contact[] getContacts()  {

                      Logging.debug( "ServiceWrapper.IServerCallback", "getContacts()" );

                      Contact[] result = null;
                      // An array is built only for a newer remote peer; otherwise null is
                      // returned. Its length is the count of the local contacts.sync item, or 0
                      // when that item is absent. Every slot holds the same placeholder, so a
                      // count of 3 gives three references to one empty Contact.
                      if ( owner.server.getRemoteVersion().compareTo( owner.server.getLocalVersion() ) == 1 ) {

                          DB_SOURCE_SIDE dbSourceSide = new DB_SOURCE_SIDE( owner.context );
                          Item item = dbSourceSide.getItemByName("contacts.sync" );
                          dbSourceSide.close();

                          Contact contact = new Contact( "", "", "", "", "" );
                          result = new Contact[item != null ? item.getCount() : 0];
                          for (int i = 0; i < result.length; ++i) {
                              result[i] = contact;
                          }
                      }

                      return result;
    }

    @Override
    public GetContactsInfo getContactsInfo()
    {
                GetContactsInfo    result = null;

                DB_SOURCE_SIDE dbSourceSide = new DB_SOURCE_SIDE( owner.context );
                Item item = dbSourceSide.getItemByName("contacts.sync");
                dbSourceSide.close();

                // A missing contacts item gives null. A newer remote gets the count, offset and
                // file path from Mct; otherwise the DB item's count and path are used with offset
                // 0.
                if ( item != null ) {

                    if ( owner.server.getRemoteVersion().compareTo( owner.server.getLocalVersion() ) == 1 ) {

                        result
                                =   new GetContactsInfo
                                    (
                                        Mct.getInstance().getContactsCount(),
                                        Mct.getInstance().getContactsOffset(),
                                        Mct.getInstance().getContactsFilePath()
                                    );
                    } else {

                        result = new GetContactsInfo( item.getCount(), 0, item.getPath() );
                    }
                }

                return result;
    }

    @Override
    public InputStream getCallLogs()
    {
        InputStream stream = null;

        DB_SOURCE_SIDE dbSourceSide = new DB_SOURCE_SIDE( owner.context );
        Item item = dbSourceSide.getItemByName("calllogs.sync");
        dbSourceSide.close();

        if ( item != null )
        {
            // A missing file is swallowed and the stream stays null.
            try
                { stream =  new FileInputStream( item.getPath() ); }
            catch (FileNotFoundException ignore) { }
        }

        return stream;
    }

    @Override
    public SourceInfo getSourceInfo( final Map<String, String> paramFiles )
    {
        Logging.debug( "ServiceWrapper.IServerCallback", "getSourceInfo(), headers=" + paramFiles.toString() );

        // Marks that the peer has asked for source info. After this, onStatusChanged's requesting
        // case no longer sends the backward-compatibility scanning broadcast.
        owner.backwardCompatDone = true;

        String clientSourceInfo = paramFiles.get( "get-source-info" );
        if ( clientSourceInfo != null )
        {
            owner.clientSourceInfo = new SourceInfo( clientSourceInfo );

            // Mct is given the peer's OS, taken from the get-source-info header value.
            Mct.getInstance().removeCategoriesNotNeededByOs( owner.clientSourceInfo.getOs() );
        }

        // This device's source info is rebuilt on every call. It is then extended with the Wi-Fi
        // P2P id and a Wi-Fi connection entry whenever those wrapper fields are non-null. Their
        // defaults are empty strings, which still pass these checks.
        SourceInfo sourceInfo = owner.buildSourceInfo();
        String dataValue = owner.wifiP2pId;
        if ( dataValue != null) {
            sourceInfo.setConnectionWifiP2PId( dataValue);
        }

        dataValue = owner.wifiSsid;
        if ( dataValue != null) {
            sourceInfo.addConnection( true, "WIFI", "CONNECTED", "100", dataValue, owner.wifiMacAddress, "" );
        }

        return sourceInfo;
    }

    @Override
    public InputStream getMessages()
    {
        Logging.debug( "ServiceWrapper", "getMessages() - not implemented, return null" );
        return null;
    }

    @Override
    public InputStream getMessagesByType(final String messageType )
    {
                InputStream stream = null;

                Logging.debug( "ServiceWrapper.IServerCallback", "getMessages()" );

                String      messageFormat = messageType;

                // For a newer remote, short names map to DB item names: sms to sms.sync, mms to
                // mms.sync, call to calllogs.sync. Any other type, or an older or equal remote, is
                // looked up unchanged.
                if ( owner.server.getRemoteVersion().compareTo( owner.server.getLocalVersion() ) == 1 ) {

                    if ( "sms".equals( messageFormat ) ) {
                        messageFormat = "sms.sync";
                    }

                    else if ( "mms".equals( messageFormat ) ) {
                        messageFormat = "mms.sync";
                    }

                    else if ( "call".equals( messageFormat ) ) {
                        messageFormat = "calllogs.sync";
                    }
                }

                DB_SOURCE_SIDE dbSourceSide = new DB_SOURCE_SIDE( owner.context );
                Item item = dbSourceSide.getItemByName( messageFormat );
                dbSourceSide.close();

                if ( item != null )
                {
                    try {
                        stream = new FileInputStream( item.getPath() );
                    } catch (FileNotFoundException ignore) { }
                }

                return stream;
    }

    @Override
    public InputStream getMessagesAttachments()
    {
        Logging.debug( "ServiceWrapper.IServerCallback", "getMessagesAttachments()" );

        InputStream stream = null;

        DB_SOURCE_SIDE dbSourceSide = new DB_SOURCE_SIDE( owner.context );
        // Same lookup-and-open steps as getCallLogs, applied to the MMS attachments item.
        Item item = dbSourceSide.getItemByName("mms.sync.attachments");
        dbSourceSide.close();

        if ( item != null )
        {
            try
                { stream =  new FileInputStream( item.getPath() ); }
            catch (FileNotFoundException ignore) { }
        }

        return stream;
    }

    @Override
    public RawContentResult getRawContent() {

        Logging.debug( "ServiceWrapper", "getRawContent()" );
        return null;
    }

    @Override
    public InputStream getVCards()
    {
        Logging.debug( "ServiceWrapper", "getVCards()" );
        return null;
    }

    @Override
    public DataCollection getDataCollection()
    {
        Logging.debug( "ServiceWrapper", "getDataCollection()" );

        // Initially the empty DataCollection made in the wrapper constructor. It may be null after
        // ServiceStub.getDataCollection cleared it and no reply filled it.
        return owner.dataCollection;
    }

    @Override
    public void ping() {

        Logging.debug( "ServiceWrapper", "ping()" );
        // Run on a new thread so the ping returns to the server immediately.
        new Thread( new PingThread(this) ).start();
    }

    @Override
    public ChunkedResponse getChunkedItem() {

        Logging.debug( "ServiceWrapper", "getChunkedItem()" );
        return null;
    }

    @Override
    public Content getItemThumb()
    {
        Logging.debug( "ServiceWrapper", "getItemThumb()" );
        return null;
    }

    @Override
    public InputStream getAggregatedContacts() {

        Logging.debug( "ServiceWrapper", "getAggregatedContacts()" );
        return null;
    }

    @Override
    public Settings getSettings()
    {
        Settings result;

        DB_SOURCE_SIDE dbSourceSide = new DB_SOURCE_SIDE( owner.context, false );
        result = dbSourceSide.getSettings();
        dbSourceSide.close();

        return result;
    }
}
