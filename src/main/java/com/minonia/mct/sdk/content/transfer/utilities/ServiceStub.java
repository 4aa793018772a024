/*
 * Binder entry point of the transfer service. Each method reads or updates the shared
 * ServiceWrapper state and drives the Client, Server and UDP pairing objects it holds. On the
 * client path, prepareTransfer creates the Client, after which source info, inventory, settings
 * and contacts are fetched, and startTransfer builds or reuses a TransferHandler. The server path
 * uses startServer and stopServer, with ServerCallbacks answering the peer. Several methods hand
 * one-element arrays or wrapper fields to callbacks and read them as soon as the client call
 * returns. They therefore only see a result delivered before that return.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.sdk.transfer.PeerToPeerRemoteStorageManager;
import com.minonia.p2p.Client;
import com.minonia.p2p.Server;
import com.minonia.p2p.callbacks.IMessageCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.discovery.Identity;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.handlers.BaseHandler;
import com.minonia.p2p.utilities.Version;
import com.minonia.p2p.utilities.WireStatistic;

import java.net.InetSocketAddress;

import org.json.JSONException;
import org.json.JSONObject;

class ServiceStub
extends TransferServiceRemoteInterface.Stub
{
    /**
     * Wrapper holding all the state this stub touches; callbacks reach the same object through
     * owner.owner.
     */
    final ServiceWrapper owner;

    ServiceStub( final ServiceWrapper wrapper ) {
        owner = wrapper;
    }

    @Override
    public void startBroadcast(int timeToLiveSeconds, final String targetDeviceName, final String tempUUID, final String localIp, final String switchName, int localPort) {

        // The socket address is built from switchName and localPort. Those two values also go into
        // the advertised Identity, together with the device name, UUID and IP.
        owner.udpPairing.broadcast( 	new InetSocketAddress( switchName, localPort )
                    ,
                            new Identity( targetDeviceName, tempUUID, localIp, switchName, localPort )
                    ,
                    timeToLiveSeconds );
    }

    @Override
    public void setClientInActivityTimeOut(final long timeout ) {

        // Read later by onStatusChanged and checkInactiveConnection. A value of 0 or less is
        // replaced by 10000 when the inactivity timer is scheduled.
        owner.inactivityTimeoutMs = timeout;
        Logging.info(ServiceWrapper.LOGTAG, "setClientInActivityTimeOut (MS) : "+ String.valueOf(owner.inactivityTimeoutMs) );
    }

    @Override
    public boolean isFeedbackPending() { return owner.feedbackPending; }

    @Override
    public void requestFeedbackScore() {

        // The pending flag is reset before the request goes out with a fixed 10000 timeout.
        owner.feedbackPending = false;
        Logging.info(ServiceWrapper.LOGTAG, "client has initiated a feedback score request" );

        owner.client.getFeedbackScore(  10000, new FeedbackScoreCallback( this) );
    }

    @Override
    public String getDataCollection(int timeout) {
        // Cleared first because the result is read straight after the request returns. If no
        // success callback has filled the field by then, toJson throws, the catch logs it and ""
        // is returned. A null client also gives "".
        owner.dataCollection = null;

        try {
            if (owner.client != null) {

                owner.client.getDataCollection(timeout, new DataCollectorCallback( this) );

                return owner.dataCollection.toJson().toString(); }
        } catch (Exception e) {
            Logging.error(ServiceWrapper.LOGTAG, "getDataCollection", e);

        }

        return "";
    }

    @Override
    public void setDataCollection(final String json)
    {
        Logging.debug( ServiceWrapper.LOGTAG, "setDataCollection begin" );
        try {

            Logging.debug( ServiceWrapper.LOGTAG, "setDataCollection: Converting string to jsonobject: " + json );

            // Malformed JSON or a failed conversion is only logged. When the failure happens
            // before the assignment, the previous dataCollection is kept.
            JSONObject jsonObj = new JSONObject(json);
            Logging.debug(ServiceWrapper.LOGTAG, "setDataCollection: jsonobject: " + jsonObj.toString());

            owner.dataCollection = new DataCollection(jsonObj);
            Logging.debug(ServiceWrapper.LOGTAG, "setDataCollection: mDataCollection: " + owner.dataCollection.toString());

            // Also persisted through OTGManager as indented JSON bytes.
            OTGManager.writeSourceDcStatus( owner.dataCollection.toJson().toString( 1 ).getBytes() );

        } catch (Exception e) {
            Logging.error(ServiceWrapper.LOGTAG, "setDataCollection", e);

        }

        Logging.debug( ServiceWrapper.LOGTAG, "setDataCollection end" );
    }

    @Override
    public boolean isTransferRunning()
    {
        return owner.transferHandler != null? owner.transferHandler.isRunning() : false;
    }

    @Override
    public void startDiscovery(int timeToLiveSeconds, final String targetDeviceName, final String tempUUID, final String localIp, final String switchName, final String callbackAction ) {

        // The local discovery identity is formed from the UUID, IP and switch name only. Each peer
        // found is broadcast with callbackAction by DiscoveryCallback.
        owner.udpPairing.discover( new Identity( tempUUID, localIp, switchName ), timeToLiveSeconds, new DiscoveryCallback( this, callbackAction )  );
    }

    @Override
    public void stopDiscovery() {
        owner.udpPairing.stop();
    }

    @Override
    public boolean startServer(final int port, final boolean useEncryption ) {

        // Reset on every call, even while a server already runs. Until
        // ServerCallbacks.getSourceInfo sets it again, a requesting status switches to the
        // transfer screen only once local progress is 100.
        owner.backwardCompatDone = false;

        // A running server is kept, so repeated calls return true without applying the new port or
        // encryption argument.
        if (owner.server == null) {

            // useEncryption is passed to createConfiguration, which gives it to ConfigurationImpl
            // as traceEnabled.
            owner.server = new Server( owner.createConfiguration( useEncryption ), owner.createLogging() );

            owner.server.setLocalVersion(new Version( owner.localVersion ) );

            owner.server.setStatusCallback(new ServerStatusCallback( owner ) );
            try {
                // On a start failure the field goes back to null, so a later call starts from
                // scratch.
                owner.server.start( port, new ServerCallbacks( owner ) );

                Logging.info(ServiceWrapper.LOGTAG, "Starting Server...Success");
            } catch (P2PException e) {

                Logging.error(ServiceWrapper.LOGTAG, "cannot start server", e);
                owner.server = null;

                return false;
            }
        }
        return true;
    }

    @Override
    public void stopServer() {

        if (owner.server != null) {
            Logging.info(ServiceWrapper.LOGTAG, "Stopping server...");

            owner.server.stop();
            owner.server = null;

            Logging.info(ServiceWrapper.LOGTAG, "Stopping server...Success");
        }
    }

    @Override
    public void prepareTransfer(final String engineTypeBasedOnDatasource
                                    ,
                                    final String targetIp
                                    ,
                                    final int targetPort
                                    ,
                                    boolean useEncryption ) {
        Logging.debug( ServiceWrapper.LOGTAG, "prepareTransfer" );
        // Any engine other than p2p drops the client. startTransfer then picks the cloud storage
        // manager, and the null-checked client calls do nothing.
        if ( "p2p".equals( engineTypeBasedOnDatasource ) ) {

            // An existing client is reused with its original configuration. Versions can still be
            // changed later through setLocalVersion and setRemoteVersion.
            if ( owner.client == null ) {

                owner.client
                        = new Client( owner.createConfiguration(useEncryption)
                                    ,
                                    owner.createLogging() );
                // Empty version strings, which are the defaults, are not passed on.
                if ( !TextUtils.isEmpty(owner.localVersion) )
                    { owner.client.setLocalVersion( new Version( owner.localVersion ) ); }
                if ( !TextUtils.isEmpty(owner.remoteVersion) )
                    { owner.client.setRemoteVersion( new Version( owner.remoteVersion ) ); }
            }

            // PrepareTransferCallback is given the target IP and port for the connection.
            owner.client.prepare( new PrepareTransferCallback( this, targetIp, targetPort ) );
        } else {
            owner.client = null;
        }
    }

    @Override
    public void prepareTransfer( int timeout, final String pin ) {
        // The pin becomes the encryption key that ConfigurationImpl hands out. Source info is then
        // fetched, which refreshes remoteSourceInfo and therefore isTransferReady.
        owner.encryptionKey = pin;
        getSourceInfoJSONString( timeout );
    }

    @Override
    public boolean isTransferReady()
        { return owner.remoteSourceInfo != null; }

    /**
     * Lets callbacks report a boolean outcome under the "result" extra with an action of their
     * choosing.
     */
    final void sendResultBroadcast( final String action, boolean result) {

        Intent intent = new Intent(action);
        intent.putExtra("result", result);
        owner.context.sendBroadcast(intent);
    }

    @Override
    public void sendRequest(final int timeout, final String targetIP, final String absoluteUri ) {

        // Run on a new thread so the binder call returns at once; the runnable applies its own
        // 10000 timeout.
        Thread thread = new Thread( new ClientRequestRunnable( this, targetIP, absoluteUri ) );
        thread.start();
    }

    @Override
    public void clearDatabase() {

        DB db = new DB( owner.context );
        db.clear();
        db.close();
    }

    @Override
    public boolean isInventoryComplete() { return owner.inventoryComplete; }

    @Override
    public boolean isTransferInProgress() { return BaseHandler.isTransferInProgress(); }

    @Override
    public void    getInventory( final int timeout
                        ,
                        String targetUri
                        ,
                        int targetPort
                        ,
                        boolean useEncryption )
    {
                // Reset before polling, because a success may set targetOsCode from the contacts
                // count and inventoryComplete becomes true only on success.
                owner.targetOsCode = 0;
                owner.inventoryComplete = false;
                int attempts = owner.maxInventoryAttempts;
                int sleepTime = owner.inventoryRetryDelay;
                // Shared by every callback created in the loop, and any final reply sets it. With
                // the defaults of 24 attempts and a 5 s delay, not-ready replies keep the loop
                // going for about 120 seconds of sleeping.
                boolean[] finishedFetching = new boolean[1];

                // the callback sleeps between attempts while the remote inventory is not ready
                for ( int counter = 0; counter < attempts; counter++ )
                {
                    Logging.debug( "getInventoryLoop", "http request for getItems " );
                    // Requires a client created by prepareTransfer.
                    owner.client.getItems(  timeout, targetUri, targetPort, useEncryption, new ItemCollectionCallback( this, finishedFetching, sleepTime ) );
                    if ( finishedFetching[0] != false )
                    {
                        break;
                    }
                }
    }

    @Override
    public void getItemsFromUserInventory(final String itemCategoryName, final int timeout, final String targetIP, final int targetPort, final boolean encryption)
    {
        boolean[] finishedFetching = new boolean[1];

        // Same polling pattern as getInventory, but the callback stores no items and sleeps using
        // the wrapper's inventoryRetryDelay.
        for ( int counter = 0; counter < owner.maxInventoryAttempts; counter++ )
        {
            owner.client.getUserInventoryItems(  itemCategoryName, timeout, targetIP, targetPort, encryption
                                                        ,
                                                        new InventoryCallback( this, finishedFetching )      );
            if ( finishedFetching[0] != false )
                { break; }
        }
    }

    @Override
    public boolean fetchSettings(int timeout)
    {
        boolean[] finishedFetching = new boolean[1];
        // Returns true only if SettingsCallback saved the settings before getSettings returned;
        // error and unauthorized leave false.
        owner.client.getSettings(  timeout, new SettingsCallback( this, finishedFetching )   );

        return finishedFetching[0];
    }

    @Override
    public void setCategoryPosition(int category, int position) {    }

    @Override
    public void sendClientSideDone(int timeout, final String targetIP)
    {
        // Cleared before sending; with no client it stays false.
        owner.clientSideDone = false;
        if ( owner.client != null) {
            owner.client.sendDone( timeout, targetIP,  new ClientStopCallback(this)   );
        }
    }

    @Override
    public boolean isClientSideDone() {
        return owner.clientSideDone;
    }

    @Override
    public int getServerPort() {
        // Requires a started server, because stopServer sets the field to null.
        return owner.server.getPort();
    }

    @Override
    public String getServerIp() {
        return owner.server.getIpAddress();
    }

    @Override
    public void removeItem(int timeout, final String targetIP)
    {
        if ( owner.client != null )
        {
            // The fixed 10000 is passed ahead of the caller's timeout.
            owner.client.removeItem( 10000, timeout, targetIP, new ClientRemoveCallback( this ) );
        }
    }

    @Override
    public void setStatisticsBaseline(final long baseline )
        { owner.statisticsBaseline = baseline; }

    @Override
    public long getStatisticsBaseline()
        { return owner.statisticsBaseline; }

    @Override
    public void startTransfer(final String path
                        ,
                        final String remoteStorageType
                        ,
                        final String mediaType
                        ,
                        int bufferLength
                        ,
                        boolean encryption
                        ,
                        boolean resumeMode
                    )
    {
        RemoteStorageManager rsm;
        // The storage manager key depends on whether a client exists: p2p after a p2p
        // prepareTransfer, cloud otherwise.
        String remoteStorageManager = owner.client != null ?   "p2p"
                                                        :   "cloud";

        rsm = (RemoteStorageManager) Mct.getInstance().getRemoteStorageManagers().get( remoteStorageManager );

        if (owner.transferHandler != null )
        {
            // An existing handler is replaced only when the storage type or the encryption flag
            // differs from what isCloudMode reports. Otherwise it is reused as is, keeping its
            // earlier media type, buffer length and statistics.
            if ( !remoteStorageManager.equals( owner.transferHandler.getStorageType() )
            || encryption != owner.transferHandler.isCloudMode() )
            {
                // A running old handler is stopped before it is dropped.
                if ( owner.transferHandler.isRunning() )
                    { owner.transferHandler.stop(); }

                owner.transferHandler
                                = new TransferHandler
                                                (
                                                owner.context,
                                                Mct.getInstance().getLog(),
                                                owner.client,
                                                rsm,
                                                Mct.getInstance().getMessagesUtil(),
                                                remoteStorageType,
                                                mediaType,
                                                bufferLength,
                                                encryption
                                                );
                // A Windows peer forces target OS code 1, which also turns compatibility mode on.
                // Otherwise the code from the inventory reply decides, and 0 leaves compatibility
                // mode off.
                if ( owner.remoteOs.compareToIgnoreCase( SourceInfo.Os.windows.toString()) == 0 )
                    { owner.targetOsCode = 1; }

                owner.transferHandler.setCompatibilityMode( owner.targetOsCode > 0 );
                owner.transferHandler.setTargetOsCode( owner.targetOsCode );

                // WireStatistic is given 1000 and the baseline stored by setStatisticsBaseline.
                WireStatistic wireStatistic = new WireStatistic( 1000, owner.statisticsBaseline    );
                owner.transferHandler.setWireStatistic( wireStatistic );
                owner.transferHandler.setResumeEnabled( owner.resumeEnabled );
            }
        }
        else
        {
            owner.transferHandler = new TransferHandler( owner.context, Mct.getInstance().getLog(), owner.client, rsm, Mct.getInstance().getMessagesUtil(), remoteStorageType, mediaType, bufferLength, encryption );
            if ( owner.remoteOs.compareToIgnoreCase( SourceInfo.Os.windows.toString() ) == 0 )
                { owner.targetOsCode = 1; }

            owner.transferHandler.setCompatibilityMode( owner.targetOsCode > 0 );
            owner.transferHandler.setTargetOsCode( owner.targetOsCode    );

            owner.transferHandler.setWireStatistic(new WireStatistic( 1000, owner.statisticsBaseline ));
            owner.transferHandler.setResumeEnabled( owner.resumeEnabled );
        }

        // A null dataCollection leaves the handler's own value untouched.
        if ( owner.dataCollection != null )
            { owner.transferHandler.dataCollection = owner.dataCollection; }

        // A running handler is left alone, so calling startTransfer again does not restart it.
        if (owner.transferHandler.isRunning() == false ) {
            if ( rsm instanceof PeerToPeerRemoteStorageManager )
            {
                if (owner.client == null) {
                    throw new NullPointerException("ERROR client is null, have you called prepareTransfer(MobileContentTransfer.REMOTE_STORAGE_MANAGER_TAG_P2P, ip, port) method?");
                }
                PeerToPeerRemoteStorageManager peerToPeerRemoteStorageManager = ((PeerToPeerRemoteStorageManager) rsm);

                // The p2p manager is given the client, a LocalStorage at path, the constant 10000
                // and a new buffer of 4 * 1024 * 1024 = 4194304 bytes.
                peerToPeerRemoteStorageManager.initialize( owner.client,
                                                new LocalStorage( path ), 10000,
                                                new byte[ 4 * 1024 * 1024 ]);
            }
            // resumeMode goes to the restore thread, while resumeEnabled was set on the handler
            // when it was created.
            owner.transferHandler.startRestoreThread( resumeMode );
        }
    }

    @Override
    public void cancelTransfer() {

        if ( owner.transferHandler != null ) {
            if ( owner.client != null ) {
                // The peer is told first, then the local handler stops. MessageCallback stops it
                // again and broadcasts cancellation on whatever reply comes back.
                owner.client.sendStatus( new Status(Status.Statuses.cancelled), 10000, new MessageCallback( owner) );
            }
            owner.transferHandler.stop();
        }
    }

    @Override
    public void sendCancel() {
        // Unlike cancelTransfer, this does not stop the handler itself; MessageCallback does so on
        // any reply.
        if ( owner.client != null)
            { owner.client.sendStatus( new Status(Status.Statuses.cancelled),  10000, new MessageCallback( owner) ); }
    }

    @Override
    public void sendAppExit() {

        if ( owner.client != null)
        {
            // Sent from a new thread so the binder call returns immediately.
            Thread thread = new Thread( new AppExitRunnable( this ) );
            thread.start();
        }
    }

    @Override
    public void sendUserFinished()
    {
        if ( owner.transferHandler != null )
            { owner.transferHandler.sendUserFinished(); }
    }

    @Override
    public void pauseTransfer()
    {
        // Pausing is the same stop call as cancelling, but without telling the peer.
        if (owner.transferHandler != null)
            { owner.transferHandler.stop(); }
    }

    /**
     * Requires a transfer handler; returns the last byte count it recorded.
     */
    @Override
    public long getTransferredBytes()
        { return owner.transferHandler.lastBytesTransferred; }

    @Override
    public void ping( final int size, final String filePath ) throws RemoteException
    {
        // A missing client counts as a failure up front. Otherwise the anonymous callback records
        // the error text, which is thrown as RemoteException only if it was recorded before
        // client.ping returned. Success leaves the slot null.
        final String[] failure = { owner.client == null ? "no source prepared" : null };
        if ( owner.client != null ) {
            owner.client.ping( 10000, size, filePath, new IMessageCallback() {
                @Override
                public void success() { }

                @Override
                public void error( P2PException result ) { failure[0] = result.toString(); }

                @Override
                public void unauthorized() { failure[0] = "unauthorized"; }
            } );
        }
        if ( failure[0] != null )
            { throw new RemoteException( failure[0] ); }
    }

    @Override
    public void setFolder(final String folderName ) {

        if ( owner.server != null ) {
            owner.server.setFolder( folderName );
        }
        if ( owner.client != null) {
            owner.client.setFolder( folderName );
        }
    }

    @Override
    public void setClientName(final String browsabilityType) {
        owner.clientName = browsabilityType;
    }

    @Override
    public boolean isClientConnected() {

        return owner.isClientConnected();
    }

    /**
     * Stored as a string; buildSourceInfo reports it only when a server exists.
     */
    @Override
    public void setLocalPort(final int localPort )
        { owner.localPort = localPort + ""; }

    @Override
    public String getMySourceInfoJSONString()
    {
            // Builds this device's info without any network call; null comes back only when JSON
            // conversion fails.
            SourceInfo sourceInfo = owner.buildSourceInfo();
            String jsonStr = null;
            if ( sourceInfo != null ) {
                try {
                    Logging.debug( ServiceWrapper.LOGTAG, "getMySourceInfoJSONString : creating json string" );

                    JSONObject joSourceInfo = sourceInfo.asJson();
                    jsonStr = joSourceInfo.toString(1);

                    Logging.debug( ServiceWrapper.LOGTAG, "getMySourceInfoJSONString : returning json string : " + jsonStr );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return jsonStr;
    }

    @Override
    public String getSourceInfoJSONString( int timeout)
    {
        String jsonStr = "";

        Logging.debug( ServiceWrapper.LOGTAG, "getSourceInfoJSONString" );

        // Cleared first, so isTransferReady stays false unless SourceInfoCallback stores a value
        // before getSourceInfo returns. With no client, "" is returned.
        owner.remoteSourceInfo = null;
        if ( owner.client != null ) {

            SourceInfoCallback sourceInfoCallback = new SourceInfoCallback( this );
            Logging.debug( ServiceWrapper.LOGTAG, "getSourceInfoJSONString : retrieving from client" );

            owner.client.getSourceInfo(  timeout, sourceInfoCallback );

            Logging.debug( ServiceWrapper.LOGTAG, "getSourceInfoJSONString : retrieval complete" );

            if ( owner.remoteSourceInfo != null ) {

                try {
                    Logging.debug( ServiceWrapper.LOGTAG, "getSourceInfoJSONString : creating json string" );
                    JSONObject joSourceInfo = owner.remoteSourceInfo.asJson();
                    jsonStr = joSourceInfo.toString(1);
                    Logging.debug( ServiceWrapper.LOGTAG, "getSourceInfoJSONString : returning json string : " + jsonStr );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonStr;
    }

    @Override
    public int getContactsCards(int timeout, final  String filePath)
    {
        int[] outResult = new int[1];
        // -1 means no count. It stays when there is no client, or when the callback has not
        // finished writing the file before getContactsCards returns.
        outResult[0] = -1;

        if (owner.client != null)
            { owner.client.getContactsCards( timeout,  new ContactsCardsCallback(this, filePath, outResult) ); }

        return outResult[0];
    }

    @Override
    public void setBrowserMode(int index, int browserMode) {    }

    @Override
    public void setWifiSsid(final String dataValue )
        { owner.wifiSsid = dataValue; }

    @Override
    public void setWifiP2pId(final String dataValue )
        { owner.wifiP2pId = dataValue; }

    @Override
    public String getWifiP2pId() {	return this.owner.wifiP2pId; }

    @Override
    public void setWifiMacAddress(final String dataValue )
        { owner.wifiMacAddress = dataValue; }

    @Override
    public String getWifiSsid() {	return owner.wifiSsid; }

    @Override
    public String getWifiMacAddress() {	return owner.wifiMacAddress; }

    @Override
    public void setPeerDeviceName(final String dataValue )
        { owner.peerDeviceName = dataValue; }

    @Override
    public String getPeerDeviceName() {	return owner.peerDeviceName; }

    @Override
    public void setLocalVersion(final String dataValue ) {

        // Saved and also pushed to any existing client and server. A client or server created
        // later reads the saved value in prepareTransfer or startServer.
        owner.localVersion = dataValue;
        if ( owner.client != null ) {
            owner.client.setLocalVersion( new Version( dataValue ) );
        }
        if (owner.server != null)
            { owner.server.setLocalVersion( new Version( dataValue ) ); }
    }

    @Override
    public String getLocalVersion()
        { return owner.localVersion; }

    @Override
    public void setRemoteVersion(final String dataValue ) {

        owner.remoteVersion = dataValue;
        if (owner.client != null ) {
            // Only the client receives the remote version; the server is not updated here.
            owner.client.setRemoteVersion( new Version( owner.remoteVersion ) );
        }
    }

    @Override
    public void setRemoteVersionAndOs( final String version, final String os ) {

        // remoteOs is what startTransfer compares with windows; the default empty string never
        // matches.
        owner.remoteOs = os;
        owner.remoteVersion = version;
        if ( owner.client != null ) {
            owner.client.setRemoteVersionAndOs( new Version( owner.remoteVersion ), os );
        }
    }

    @Override
    public void setSecureMode( final boolean value )
        { owner.secureMode = value; }

    @Override
    public boolean isSecureMode()
        { return owner.secureMode; }

    /**
     * ConfigurationImpl reads this field each time getEncryptionKey is called.
     */
    @Override
    public void setEncryptionKey( final String key )
        { owner.encryptionKey = key; }

    /**
     * Bounds the polling loops in getInventory and getItemsFromUserInventory; a value of 0 or less
     * means they send no request.
     */
    @Override
    public void setMaxInventoryAttempts(int value)
        { owner.maxInventoryAttempts = value; }

    /**
     * Seconds between not-ready retries; it is multiplied by 1000 for Thread.sleep.
     */
    @Override
    public void setInventoryRetryDelay(int value)
        { owner.inventoryRetryDelay = value; }

    @Override
    public int getMaxInventoryAttempts()
        { return owner.maxInventoryAttempts; }

    @Override
    public int getInventoryRetryDelay()
        { return owner.inventoryRetryDelay; }

    /**
     * Only handlers created after this call pick up the value, inside startTransfer.
     */
    @Override
    public void setResumeEnabled(boolean value )
        { owner.resumeEnabled = value; }
}
