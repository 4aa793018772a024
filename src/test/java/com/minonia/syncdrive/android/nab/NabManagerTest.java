/*
 * Tests NabManager against an in-process UserDirectoryServer holding one user, alice. The tests
 * cover login by token and URL, the device agent registered at login, the failure codes, calls
 * asked before login, contact activity counts, SIM contact import into a fake contacts provider,
 * and syncs recorded in the SyncLauncherImpl history. Blocking calls go through
 * AndroidServices.callWhileRunning, so the main looper and started services keep running while a
 * worker thread waits. Handler callbacks land in one shared queue that nextResult reads in order.
 * setUp builds a fresh manager for each test, and tearDown stops the server and closes the
 * launcher instances.
 */
package com.minonia.syncdrive.android.nab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;

import com.bridato.syncdrive.android.model.nab.NabResultHandlerEx;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;
import com.minonia.syncdrive.android.nab.api.INabActivityPeriod;
import com.minonia.syncdrive.android.nab.api.NabExternalAuth;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.syncdrive.android.nab.vox.SdkAccess;
import com.minonia.testing.AndroidServices;
import com.minonia.testing.FakeContentProvider;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;
import com.vallevel.api.ApiInstanceKey;
import com.vallevel.api.ApiLauncherFactory;
import com.vallevel.api.sync.launcher.SyncConfigKey;
import com.vallevel.api.sync.launcher.SyncDatabase;
import com.vallevel.api.sync.launcher.SyncType;
import com.vallevel.api.sync.launcher.impl.SyncLauncherImpl;
import com.vallevel.service.userdirectory.UserDirectoryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NabManagerTest {

    /**
     * Fake user directory, started in setUp and stopped in tearDown; tests add users and contacts
     * to it and read back the device agents it recorded.
     */
    private final UserDirectoryServer server = new UserDirectoryServer();
    private final Log log = new LogImpl();
    private final NabServiceFactory serviceFactory = new NabServiceFactory();
    /** What the result handlers heard: the action and details, the failure, or the progress. */
    private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();
    /**
     * Each callback becomes one array in results: two entries (action, details) on success, one
     * (the NabException) on failure, three (done, total, message) on progress; tests tell them
     * apart by length and position.
     */
    private final NabResultHandlerEx handler = new NabResultHandlerEx() {
        @Override
        public void onNabCallSuccess(NabActions action, HashMap<String, Object> details) {
            results.add(new Object[] {action, details});
        }

        @Override
        public void onNabCallFail(NabException exception) {
            results.add(new Object[] {exception});
        }

        @Override
        public void onNabCallProgress(long done, long total, String message) {
            results.add(new Object[] {done, total, message});
        }
    };
    private Application app;
    /**
     * Built fresh in setUp for each test, so no login carries over from one test to the next.
     */
    private NabManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The first test expects the device agent registered at login to carry this ID as its
        // deviceId.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        server.start();
        // Alice's token is token-a; tests log in with it to succeed and with "wrong" to be
        // refused.
        server.addUser("alice", "secret", "token-a", "33600000001");
        NabExternalAuth noExternalAuth = new NabExternalAuth() {
            @Override
            public String getExternalLocation() {
                return "";
            }
        };
        // The remote access and the sync manager share the manager's log and service factory.
        manager = new NabManager(app, log, serviceFactory, noExternalAuth, new NabRemoteAccess(app, log, serviceFactory),
                new NabSyncManager(log));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Also closes the launcher instances, whose sync history the tests read, before the next
        // test runs.
        ApiLauncherFactory.closeInstance(app, true);
    }

    /**
     * Parameter map for a login: the token, the server URL and a fixed push token, push-1, which
     * the first test finds on the device agent.
     */
    private static Map<String, Object> login(String token, String url) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("nab_auth_token", token);
        parameters.put("nab_url", url);
        parameters.put("nab_push_token", "push-1");
        return parameters;
    }

    /**
     * Runs manager.doAuth on a worker thread while the main looper and started services are
     * driven, for up to 60 s; anything doAuth throws is rethrown here.
     */
    private void doAuth(final Map<String, Object> parameters) throws Exception {
        AndroidServices.callWhileRunning(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                manager.doAuth(parameters);
                return null;
            }
        }, 60000);
    }

    /** The result of a login through the NAB service itself (0 OK, 3 failed, 4 too many devices). */
    private int serviceLogin(final Map<String, Object> parameters) throws Exception {
        // The service reports through onEnd, so the result is handed over through this queue and
        // awaited for up to 30 s; if none comes, result is null and getResultCode throws instead
        // of returning a code.
        final LinkedBlockingQueue<OperationResult> ends = new LinkedBlockingQueue<OperationResult>();
        return AndroidServices.callWhileRunning(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                NabProxy proxy = manager.getProxy();
                proxy.getService().login(parameters, new com.minonia.syncdrive.android.nab.api.IOperationObserver() {
                    @Override
                    public void onEnd(OperationResult result) {
                        ends.add(result);
                    }
                });
                OperationResult result = ends.poll(30, TimeUnit.SECONDS);
                // Disconnects before returning so the proxy does not stay connected after the
                // call.
                proxy.disconnect();
                return result.getResultCode();
            }
        }, 60000);
    }

    /** What the handlers hear next, while the app runs. */
    private Object[] nextResult() throws Exception {
        return AndroidServices.callWhileRunning(new Callable<Object[]>() {
            @Override
            public Object[] call() throws Exception {
                // Returns null after 30 s with no callback, which is why the import-failure test
                // asserts a non-null result.
                return results.poll(30, TimeUnit.SECONDS);
            }
        }, 60000);
    }

    /**
     * Runs the call while the app runs, then returns the first callback it produced; it suits
     * calls that report one result.
     */
    private Object[] call(final Runnable call) throws Exception {
        AndroidServices.callWhileRunning(new Callable<Void>() {
            @Override
            public Void call() {
                call.run();
                return null;
            }
        }, 60000);
        return nextResult();
    }

    @Test
    public void loginWithATokenAndUrlPutsThePushTokenOnThisDevicesAgent() throws Exception {
        doAuth(login("token-a", server.getUrl()));

        assertTrue(manager.isAuthenticated());
        // The first agent recorded for alice, which the login should have registered for this
        // device with the push token.
        Map<String, String> agent = server.getDeviceAgents("alice").get(0);
        assertEquals("device-1", agent.get("deviceId"));
        assertEquals("push-1", agent.get("addressToken"));
    }

    @Test
    public void aRefusedTokenLeavesTheUserLoggedOut() throws Exception {
        doAuth(login("wrong", server.getUrl()));

        // A refused token still leaves the manager ready, only not authenticated, and registers no
        // agent.
        assertTrue(manager.isReady());
        assertFalse(manager.isAuthenticated());
        assertTrue(server.getDeviceAgents("alice").isEmpty());
    }

    @Test
    public void aRefusedDeviceAgentEndsLoginWithTooManyDevices() throws Exception {
        // With no device agents allowed, the login ends with code 4, too many devices.
        server.setMaxDeviceAgents(0);
        assertEquals(4, serviceLogin(login("token-a", server.getUrl())));
    }

    @Test
    public void aServerThatIsDownEndsLoginAsFailed() throws Exception {
        // The URL is kept before stopping the server so the login still goes to the same address.
        String url = server.getUrl();
        server.stop();
        try {
            assertEquals(3, serviceLogin(login("token-a", url)));
        } finally {
            // Restarted even when the assertion fails, so tearDown stops a running server as it
            // does after every other test.
            server.start();
        }
    }

    @Test
    public void remoteAccountsAreListedOnceLoggedIn() throws Exception {
        // asked before the login: kept until it has succeeded
        manager.getRemoteAccess().getRemoteAccounts(handler);
        // Nothing is reported before the login; the request waits.
        assertTrue(results.isEmpty());
        doAuth(login("token-a", server.getUrl()));

        // The waiting request now reports its accounts under nab_accounts.
        Object[] result = nextResult();
        assertEquals(NabActions.GET_REMOTE_ACCOUNTS, result[0]);
        assertTrue(((Map<?, ?>) result[1]).containsKey("nab_accounts"));
    }

    @Test
    public void callsOfOneHandlerAskedBeforeTheLoginAllRunOnceLoggedIn() throws Exception {
        manager.getRemoteAccess().getRemoteAccounts(handler);
        manager.getRemoteAccess().refreshActivity(handler);
        doAuth(login("token-a", server.getUrl()));

        // A set is used because the order in which the two waiting calls report is not checked.
        java.util.Set<Object> actions = new java.util.HashSet<Object>();
        actions.add(nextResult()[0]);
        actions.add(nextResult()[0]);
        assertEquals(new java.util.HashSet<Object>(java.util.Arrays.asList(NabActions.GET_REMOTE_ACCOUNTS,
                NabActions.REFRESH_CONTACT_ACTIVITY)), actions);
    }

    @Test
    public void contactActivityIsCountedPerPeriod() throws Exception {
        // Current time in UTC ISO form, so the contact's activity falls in the TODAY period.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        server.addContact("alice", iso.format(new Date()), "icon-1");
        doAuth(login("token-a", server.getUrl()));

        Object[] result = call(new Runnable() {
            @Override
            public void run() {
                manager.getRemoteAccess().refreshActivity(handler);
            }
        });

        assertEquals(NabActions.REFRESH_CONTACT_ACTIVITY, result[0]);
        // The details map each period name to an INabActivityPeriod with its count.
        INabActivityPeriod today = (INabActivityPeriod) ((Map<?, ?>) result[1]).get("TODAY");
        assertEquals(1, today.getCount());
    }

    @Test
    public void simContactsAreImportedIntoTheDefaultAccountWithProgress() throws Exception {
        // Fake contacts provider with raw_contacts and data tables; raw_contacts/# is routed to a
        // single row by _id.
        FakeContentProvider.register("com.android.contacts",
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                        + " account_type TEXT, deleted INTEGER DEFAULT 0)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                        + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT,"
                        + " data8 TEXT, data9 TEXT, data10 TEXT)")
                .route("raw_contacts", "raw_contacts", null).route("raw_contacts/#", "raw_contacts", "_id")
                .route("data", "data", null);
        // A SIM account and the app's own account, whose type is the package name; both get sync
        // adapter types for the contacts authority.
        Account sim = new Account("SIM", "com.android.contacts.sim");
        Account phone = new Account("alice", app.getPackageName());
        shadowOf(AccountManager.get(app)).addAccount(sim);
        shadowOf(AccountManager.get(app)).addAccount(phone);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
                new SyncAdapterType("com.android.contacts", sim.type, true, true),
                new SyncAdapterType("com.android.contacts", phone.type, true, true)});
        // Two SIM raw contacts, each with a structured-name data row linked through the ID at the
        // end of the inserted row's URI.
        for (String name : new String[] {"Ada", "Alan"}) {
            ContentValues contact = new ContentValues();
            contact.put(RawContacts.ACCOUNT_NAME, sim.name);
            contact.put(RawContacts.ACCOUNT_TYPE, sim.type);
            Uri rawContact = app.getContentResolver().insert(RawContacts.CONTENT_URI, contact);
            ContentValues data = new ContentValues();
            data.put("raw_contact_id", rawContact.getLastPathSegment());
            data.put("mimetype", StructuredName.CONTENT_ITEM_TYPE);
            data.put("data1", name);
            app.getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), data);
        }
        doAuth(login("token-a", server.getUrl()));

        // No import options are passed.
        new NabImportManager(log, manager).importSimContacts(new HashMap<String, Object>(), handler);

        // One progress callback per contact, in insert order: done, total, then the name.
        assertEquals(java.util.Arrays.asList(1L, 2L, "Ada"), java.util.Arrays.asList(nextResult()));
        assertEquals(java.util.Arrays.asList(2L, 2L, "Alan"), java.util.Arrays.asList(nextResult()));
        // Then a single success carrying the imported count.
        Object[] end = nextResult();
        assertEquals(NabActions.IMPORT_SIM_CONTACTS, end[0]);
        assertEquals(2L, ((Map<?, ?>) end[1]).get("nab_contacts_imported"));
        // Two raw contacts now belong to the app's account type, the copies of Ada and Alan.
        Cursor copies = app.getContentResolver().query(RawContacts.CONTENT_URI, null, RawContacts.ACCOUNT_TYPE + "=?",
                new String[] {phone.type}, null);
        assertEquals(2, copies.getCount());
        copies.close();
    }

    @Test
    public void anImportWithoutALoginIsReportedAsFailed() throws Exception {
        // A refused login leaves no authenticated user.
        doAuth(login("wrong", server.getUrl()));

        new NabImportManager(log, manager).importSimContacts(new HashMap<String, Object>(), handler);

        Object[] end = nextResult();
        assertNotNull(end);
        // The import then ends in failure with error code 3.
        assertEquals(3, ((NabException) end[0]).getErrorCode());
    }

    @Test
    public void executeLogsInAgainAndStartsAContactsSync() throws Exception {
        doAuth(login("token-a", server.getUrl()));

        Object[] result = call(new Runnable() {
            @Override
            public void run() {
                // Empty parameter map.
                manager.execute(Collections.emptyMap(), handler);
            }
        });

        assertEquals(NabActions.SYNC, result[0]);
        // The launcher records each sync it launches; exactly one run is expected, over the
        // contact database in manual mode.
        SyncLauncherImpl.History history = (SyncLauncherImpl.History) ((SyncLauncherImpl) ApiLauncherFactory
                .getInstance(ApiInstanceKey.SYNC)).getHistory();
        assertEquals(1, history.size());
        assertEquals(Collections.singletonList(SyncDatabase.CONTACT), history.get(0).databases);
        assertEquals(SyncType.SYNC_TYPE_MODE_MANUAL, history.get(0).type);
    }

    /** The mode a full run replaced comes back on the next run once; a mode chosen later stays. */
    @Test
    public void aTransferModeChosenAfterAFullRunStays() throws Exception {
        doAuth(login("token-a", server.getUrl()));
        // A separate SdkAccess over the same app; its init reports through the observer and must
        // end with code 0 before any sync starts.
        SdkAccess sdkAccess = new SdkAccess(app, log);
        final LinkedBlockingQueue<OperationResult> ends = new LinkedBlockingQueue<OperationResult>();
        sdkAccess.init(new com.minonia.syncdrive.android.nab.api.IOperationObserver() {
            @Override
            public void onEnd(OperationResult result) {
                ends.add(result);
            }
        });
        assertEquals(0, ends.poll(30, TimeUnit.SECONDS).getResultCode());
        SyncLauncherImpl launcher = (SyncLauncherImpl) ApiLauncherFactory.getInstance(ApiInstanceKey.SYNC);
        // The parameters are read, changed and written back as a whole.
        Map<SyncConfigKey, Object> parameters = launcher.getSyncParameters();
        parameters.put(SyncConfigKey.SYNC_TRANSFER_MODE, "contacts only");
        launcher.setSyncParameters(parameters);

        // The third argument true makes this the full run; the next call, with it false, should
        // bring contacts only back.
        sdkAccess.startSync(null, false, true, false, false);
        sdkAccess.startSync(null, false, false, false, false);
        assertEquals("contacts only", launcher.getSyncParameters().get(SyncConfigKey.SYNC_TRANSFER_MODE));
        // A mode set after that restore must not be overwritten by the following run.
        parameters = launcher.getSyncParameters();
        parameters.put(SyncConfigKey.SYNC_TRANSFER_MODE, "photos too");
        launcher.setSyncParameters(parameters);
        sdkAccess.startSync(null, false, false, false, false);

        assertEquals("photos too", launcher.getSyncParameters().get(SyncConfigKey.SYNC_TRANSFER_MODE));
    }

    @Test
    public void aSyncPushStartsTheSync() throws Exception {
        doAuth(login("token-a", server.getUrl()));
        final Bundle push = new Bundle();
        // A push whose cmd is SYNC.
        push.putString("cmd", "SYNC");

        // Handled while the app runs, so any work the push posts or starts also runs.
        AndroidServices.callWhileRunning(new Callable<Void>() {
            @Override
            public Void call() {
                manager.onNewGcmPushReceived(push);
                return null;
            }
        }, 60000);

        SyncLauncherImpl.History history = (SyncLauncherImpl.History) ((SyncLauncherImpl) ApiLauncherFactory
                .getInstance(ApiInstanceKey.SYNC)).getHistory();
        // The push launched one sync.
        assertEquals(1, history.size());
    }
}
