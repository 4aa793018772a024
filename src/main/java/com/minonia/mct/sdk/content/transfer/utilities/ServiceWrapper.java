/*
 * Holds all state of the transfer service together with the logic that reacts to it. ServiceStub
 * and the p2p callbacks read and write its package-private fields directly, and the constructor
 * creates the stub and an empty DataCollection. Server status messages arrive in onStatusChanged,
 * which tracks currentStatus, starts activities or sends broadcasts, and runs an inactivity timer
 * whose task calls checkInactiveConnection. buildSourceInfo describes this device from package
 * metadata and the active network. applyContactCompatibility rewrites the contacts entry for newer
 * peers.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;

import com.minonia.dc.DCLogging;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.transfer.device.P2PContacts;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.p2p.Client;
import com.minonia.p2p.Server;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.IInstanceIdentity;
import com.minonia.p2p.containers.InstanceIdentity;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Os;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.containers.Status.Statuses;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.discovery.UDPPairing;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.server.HttpEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceWrapper
{
    static final String LOGTAG                       = "mobileContentTransfer_Service";

    /**
     * Static, so one list is shared by every wrapper instance.
     */
    static List<HttpEngine.DefaultTempFile> httpTempFiles    = new ArrayList<HttpEngine.DefaultTempFile>();
    /**
     * Same values as the initial maxInventoryAttempts and inventoryRetryDelay below.
     */
    final int DEFAULT_MAX_INVENTORY_ATTEMPTS                 = 24;
    final int DEFAULT_INVENTORY_RETRY_DELAY                  = 5;

    Client client;
    String clientName;
    String localPort = "";
    String remoteOs = "";
    String localVersion = "";
    String remoteVersion = "";
    /**
     * With 24 attempts and 5 seconds between not-ready replies, the inventory loops sleep for up
     * to 120 seconds.
     */
    int maxInventoryAttempts    = 24;
    int inventoryRetryDelay     = 5;
    Server server;
    boolean resumeEnabled = true;

    /**
     * Set by ServerCallbacks.getItem when it starts a sync thread, and cleared by getItems.
     */
    boolean itemRequestActive;
    boolean secureMode;
    String encryptionKey;

    long statisticsBaseline;
    long inactivityTimeoutMs;
    /**
     * Period in ms of the currently scheduled timer; a change forces the timer to be recreated.
     */
    private long lastTimerPeriod;
    Timer inactivityTimer;

    /**
     * Starts as none; onStatusChanged moves it among requesting, started, complete and cancelled.
     */
    Status.Statuses currentStatus;

    boolean inventoryComplete;

    boolean clientSideDone;

    TransferHandler transferHandler;

    boolean backwardCompatDone;            // set once the client has asked for our source info

    boolean feedbackPending;

    Context context;
    TransferServiceRemoteInterface.Stub serviceStub;
    P2PContacts p2pContacts;
    SourceInfo remoteSourceInfo;
    SourceInfo clientSourceInfo;
    DataCollection dataCollection;
    /**
     * Set from a newer peer's contacts item count, or to 1 for a Windows peer. A value above 0
     * enables compatibility mode in the handler.
     */
    int targetOsCode;

    UDPPairing udpPairing = new UDPPairing();
    String wifiSsid = "", wifiMacAddress = "", peerDeviceName = "";
    String wifiP2pId = "";

    /**
     * The current time in ms makes the identity differ for wrappers created at different moments.
     */
    final IInstanceIdentity instanceIdentity = new InstanceIdentity( Os.android, "P2PAndroid", String.valueOf(System.currentTimeMillis()));

    public ServiceWrapper( Context context) {
        super();

        this.currentStatus = Status.Statuses.none;

        this.context = context;

        serviceStub = new ServiceStub(this);

        dataCollection = new DataCollection();
    }

    final IConfiguration createConfiguration( boolean traceEnabled) {
        return new ConfigurationImpl(this, traceEnabled);
    }

    final ILogging createLogging() {

        // Each call also points the static Logging helper at Mct's log.
        Logging.setLog( Mct.getInstance().getLog() );
        return new DCLogging( Mct.getInstance().getLog() );
    }

    final void applyContactCompatibility
                                            (
                                            ItemCollection  items
                                            )
                {
        Mct.getInstance().getLog().debug( "applyContactCompatibility:", "ItemCollection is%snull, server is%snull",
                                                items==null?" ":" NOT ", server==null?" ":" NOT "  );
        // Null items are only logged. Otherwise the server must exist, because its versions are
        // read.
        if ( items != null ) {

            Mct.getInstance().getLog().debug( "applyContactCompatibility:", "server.RemoteVersion=%s, server.LocalVersion=%s",
                                                    server.getRemoteVersion().toString(), server.getLocalVersion().toString()              );
            // For a newer peer the contacts.sync entry is rebuilt from Mct's count. A count of 250
            // yields the JSON {"contacts.sync":250}, whose single key becomes the new standard
            // item and whose value becomes its item count.
            if ( server.getRemoteVersion().compareTo( server.getLocalVersion() ) == 1
            && items.getItems().containsKey( "contacts.sync" )  ) {

                items.getItems().remove( "contacts.sync" );

                JSONObject jsonObj = new JSONObject();
                String         key = null;
                try {

                    jsonObj.put( "contacts.sync", Mct.getInstance().getContactsCount() );
                    // The key is read back from the one-entry JSON object. If put throws, key
                    // stays null and the rebuild is skipped.
                    key = jsonObj.keys().next().toString();
                }
                catch (JSONException ignore) {
                }

                if ( key != null ) {
                    try
                        { items.putStandardItem( key, new Item(jsonObj)  ); }
                    catch (JSONException ignored) { }

                    try
                        { items.setItemCount( key, jsonObj.getInt(key)    ); }
                    catch (JSONException ignored) { }
                }

                // The non-transferrable count is recorded as a property even when the item rebuild
                // failed.
                items.getInfo().getProperties().put( "contacts.sync.nonTransferrable", String.valueOf( Mct.getInstance().getNonTransferrableContactsCount() ) );

                Mct.getInstance().getLog().debug( "applyContactCompatibility:", "additional ItemCollection adds %d of %s items",
                                                            Mct.getInstance().getNonTransferrableContactsCount(), "contacts.sync.nonTransferrable" );
            }
        }
    }

    public synchronized final boolean isClientConnected() {
        // Synchronized like the timer methods; a missing client counts as not connected.
        return client == null? false : client.isConnected();
    }

    private static int getInactivityWeight(long inactivityTimeoutMs) {
        // Multiplier for the timer period. A 90000 ms timeout gives weight 5, a period of 450000
        // ms; the 10000 ms fallback gives 20, a period of 200000 ms.
        return inactivityTimeoutMs > 60000L? 5 : 20;
    }

    private static boolean isTerminalStatus( Statuses status ) {
        // In either of these states, progress broadcasts stop and the requesting and started
        // transitions are blocked.
        return Statuses.cancelled == status || Statuses.complete == status;
    }

    final void onStatusChanged( Status status ) {

            Intent intent;

            switch ( status.getStatus() ) {

                case cancelled:

                        // Stopping the timer means no inactivity broadcast follows a cancellation.
                        cancelInactivityTimer();

                        currentStatus = Statuses.cancelled;

                        intent = new Intent( "com.minonia.p2p.ACTION_SERVER_CANCELLED_ACTIVITY" );
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Starting an activity from a non-activity context needs
                        // FLAG_ACTIVITY_NEW_TASK, which is set above.
                        context.startActivity(intent);
                        Mct.getInstance().resetTransferState();
                        break;

                case appExit:
                case userFinished:
                        cancelInactivityTimer();

                        // Going back to none makes later progress messages skip the broadcast
                        // until a new requesting or started status arrives.
                        currentStatus = Statuses.none;

                        intent = new Intent( "com.minonia.p2p.ACTION_SERVER_END_ACTIVITY" );
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        if ( status.getStatus() == Statuses.appExit ) {
                            intent.putExtra( "is_app_exit", true );
                        }
                        context.startActivity(intent);
                        Mct.getInstance().resetTransferState();
                        break;

                case complete:
                        currentStatus = Statuses.complete;
                        Logging.info( LOGTAG, "COMPLETE: inactivity timeout=" + inactivityTimeoutMs + ", weight=" + getInactivityWeight(inactivityTimeoutMs) );
                        // Complete keeps the timer running but at the longer weighted period, for
                        // example 10000 ms x 20.
                        scheduleInactivityTimer( getInactivityWeight(inactivityTimeoutMs) );
                        break;

                case progress:
                        // Progress reschedules with weight 1, one timeout per tick such as 10000
                        // ms. Because the period differs from the weighted one, the timer is
                        // recreated.
                        if ( !isTerminalStatus(currentStatus) ) {
                            scheduleInactivityTimer(1);
                        }
                        if ( currentStatus != Statuses.none )
                        {
                            if ( !isTerminalStatus(currentStatus) )
                            {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable( "item_status", status );
                                bundle.putString( "item_category_name", status.getCurrentClass() );

                                intent = new Intent( "com.minonia.p2p.ACTION_GLOBAL_PROGRESS" );
                                intent.putExtra( "progress", bundle );
                                context.sendBroadcast(intent);
                            }
                        }
                        break;

                case requesting:
                        if ( currentStatus != Statuses.requesting
                        && !isTerminalStatus(currentStatus) ) {

                            // Before the peer has asked for source info, and while local
                            // extraction is below 100, only the scanning broadcast is sent. The
                            // status stays unchanged, so a later requesting message tries again.
                            if ( !backwardCompatDone
                            && Mct.getInstance().getProgress() != 100 ) {

                                if ( !backwardCompatDone ) {
                                    intent = new Intent( "com.minonia.p2p.ACTION_BACKWARD_COMPATIBILITY_SCANNING" );
                                    context.sendBroadcast(intent);
                                }
                            }
                            else {

                                // Reached once source info has been requested or extraction has
                                // finished.
                                currentStatus = Statuses.requesting;

                                intent = new Intent( "com.minonia.p2p.ACTION_SERVER_TRANSFERRING_ACTIVITY" );
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(intent);
                            }
                        }
                        break;

                case started:
                        if ( currentStatus != Statuses.started
                        && !isTerminalStatus(currentStatus) ) {

                            // Started is accepted only once local progress is 100; otherwise the
                            // message is ignored and currentStatus is kept.
                            if ( Mct.getInstance().getProgress() == 100 ) {

                                currentStatus = Statuses.started;
                                Logging.info( LOGTAG, "STARTED: inactivity timeout=" + inactivityTimeoutMs + ", weight=" + getInactivityWeight(inactivityTimeoutMs) );
                                scheduleInactivityTimer( getInactivityWeight(inactivityTimeoutMs) );

                                intent = new Intent( "com.minonia.p2p.ACTION_SERVER_TRANSFERRING_ACTIVITY" );
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(intent);
                            }
                        }
                        break;

                default:
                        break;
            }
        }

    private synchronized void cancelInactivityTimer() {

            if ( inactivityTimer != null ) {
                inactivityTimer.cancel();
                inactivityTimer = null;
            }
        }

    private synchronized void scheduleInactivityTimer( int weight ) {

            // Weight is kept at least 1. A non-positive timeout is replaced by 10000 ms, which is
            // also written back to the field.
            if ( weight <= 0 ) {
                weight = 1;
            }
            if ( inactivityTimeoutMs <= 0 ) {
                inactivityTimeoutMs = 10000;
            }

            // Only a changed period restarts the timer, so repeated progress ticks at 10000 ms
            // keep the same Timer running.
            if ( weight * inactivityTimeoutMs != lastTimerPeriod ) {
                lastTimerPeriod = weight * inactivityTimeoutMs;

                cancelInactivityTimer();
            }

            if ( inactivityTimer == null ) {

                if ( inactivityTimeoutMs > 0 ) {
                     inactivityTimer = new Timer();

                    Logging.info( LOGTAG, "SchedInactTimer: status="
                    + currentStatus.toString()
                    + ", delay/rate="
                    + lastTimerPeriod );

                    // The first check runs one period after scheduling and then repeats at that
                    // rate.
                    inactivityTimer.scheduleAtFixedRate( new InactivityTask( this ), lastTimerPeriod, lastTimerPeriod );
                }
            }
        }

    final synchronized void checkInactiveConnection() {

            long lastCall;
            if ( server != null ) {
                // Without a server, lastCall is 0, which turns the check off.
                lastCall = server.getLastCallTime();
            } else {
                lastCall = 0;
            }

            boolean minionMode = false;

            if ( OTGManager.isActive() ) {
                // An attached OTG device also suppresses the inactivity broadcast.
                minionMode = OTGManager.initialize( context, null, null ).isDeviceAttached();
            }

            Logging.info(LOGTAG, "checkInactiveConnection, OTGmode=" + minionMode + "Last call from client=" + String.valueOf(lastCall));

            // The client counts as inactive when its last call is at least the timeout ago, for
            // example a 10000 ms timeout with the last call 12000 ms ago. The timer is then
            // cancelled so the broadcast is sent only once.
            if ( lastCall != 0
            && !minionMode
            && inactivityTimeoutMs <= ( System.currentTimeMillis() - lastCall ) ) {
                Logging.info( LOGTAG, "Client is dead: about to notify activity" );
                cancelInactivityTimer();

                Intent intent = new Intent( "com.minonia.p2p.ACTION_SERVER_INACTIVITY" );
                intent.putExtra( "inactive",inactivityTimeoutMs);
                intent.putExtra( "lastCall",lastCall);
                context.sendBroadcast(intent);
            }
        }

    protected final SourceInfo buildSourceInfo() {

            String contactsVersion = "";
            String contactsExtens = "n/a";
            String appVersion = "n/a";
            String _localPort = "";

            try {
                PackageManager pm = context.getPackageManager();
                String pkgName = context.getPackageName();

                // A missing package leaves all the n/a and empty defaults in place.
                appVersion = pm.getPackageInfo(pkgName, 0).versionName;

                Bundle bd = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA).metaData;

                // The internalVersion meta-data is used when it is non-empty, otherwise the app
                // version name. Without a meta-data bundle the value stays n/a.
                if ( bd != null ) {
                    contactsVersion = bd.getString("internalVersion");
                    if (contactsVersion != null && contactsVersion.length() != 0) {
                        contactsExtens = contactsVersion;
                    } else {
                        contactsExtens = appVersion;
                    }
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            String os;
            if ( Build.MANUFACTURER.equalsIgnoreCase( "RIM" ) ) {
                os = SourceInfo.Os.blackberry.toString();
            } else {
                os = SourceInfo.Os.android.toString();
            }
            String role = "";
            // The server role takes precedence when both exist, and only in that case is localPort
            // reported.
            if ( server != null ) {
                role = Server.ROLE + "";
                _localPort = localPort;
            } else if ( client != null ) {
                role = Client.ROLE + "";
            }

            SourceInfo si = new SourceInfo(os, role, appVersion, contactsExtens,
                                            "14.3.0.0", _localPort);

            si.setContactsFormat("1");

            si.setMessagesFormat("0");

            si.setCallLogsFormat("0");


            ConnectivityManager cm = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
            if ( cm != null ) {

                NetworkInfo info = cm.getActiveNetworkInfo();
                if ( info != null ) {

                    // Type 1 is ConnectivityManager.TYPE_WIFI and 0 is TYPE_MOBILE; other network
                    // types add no connection entry.
                    if (  info.getType() == 1 ) {
                        WifiManager wm = (WifiManager)context.getSystemService( Context.WIFI_SERVICE );
                        WifiInfo wi = wm.getConnectionInfo();
                        if ( wi != null ) {
                            // This Wi-Fi entry carries the link speed and SSID with an empty MAC,
                            // unlike the entry ServerCallbacks.getSourceInfo adds.
                            si.addConnection( true, "WIFI", "CONNECTED", wi.getLinkSpeed() + "", wi.getSSID(), "", "" );
                        }
                    } else {
                        if ( info.getType() == 0) {
                            si.addConnection(false, "MOBILE", "CONNECTED", "", "", "", "");
                        }
                    }
                }
            }

            si.addProtocol( true, "HTTP");

            return si;
        }
}
