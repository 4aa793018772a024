/*
 * Each test starts a local user directory server holding one user with a token, fixes the device's
 * ANDROID_ID, and creates a UserDirectoryManager whose observer puts each state and its error code
 * on a queue. The login helper sets the authentication, expects the SET_AUTHENTICATION state
 * first, then waits up to 20 seconds for the LOGIN state and returns its error code. Tests that go
 * below the manager build a UserDirectoryRequestHelper on the manager's shared request object; its
 * callback records each answer as a triple of request type, status and error type. The server is
 * stopped after every test.
 */
package com.vallevel.service.userdirectory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.provider.Settings;

import com.vallevel.api.userdirectory.AccountParameterKey;
import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.vallevel.api.userdirectory.UserDirectoryRetCode;
import com.vallevel.api.userdirectory.UserState;
import com.vallevel.api.userdirectory.UserStateKey;
import com.vallevel.service.userdirectory.request.helper.UserDirectoryRequestHelper;
import com.vallevel.tools.device.DeviceTools;
import com.vallevel.tools.userdirectory.UserDirectoryTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UserDirectoryManagerTest {

    private final UserDirectoryServer server = new UserDirectoryServer();
    /**
     * Each entry is a pair of the reported state and the informations' error code, which may be
     * null.
     */
    private final LinkedBlockingQueue<Object[]> states = new LinkedBlockingQueue<Object[]>();
    private final LinkedBlockingQueue<int[]> responses = new LinkedBlockingQueue<int[]>();
    private Application app;
    private UserDirectoryManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The device id that the server later stores for the agent comes from here.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        server.start();
        server.addUser("alice", "secret", "token-a", "33600000001");
        manager = new UserDirectoryManager(app);
        manager.registerObserver(new UserDirectoryObserver() {
            @Override
            public void onUserState(UserState state, Map<UserStateKey, Object> informations) {
                states.add(new Object[] {state, informations.get(UserStateKey.ERROR_CODE)});
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private UserDirectoryRetCode login(String token) throws InterruptedException {
        Map<AccountParameterKey, Object> parameters = new HashMap<AccountParameterKey, Object>();
        parameters.put(AccountParameterKey.URL, server.getUrl());
        parameters.put(AccountParameterKey.AUTH_TOKEN, token);
        parameters.put(AccountParameterKey.PUSH_TOKEN, "push-1");
        manager.setAuthentication(parameters);
        // take waits without a time limit, so a manager that reports no state here leaves the test
        // blocked.
        assertEquals(UserState.SET_AUTHENTICATION, states.take()[0]);
        manager.login();
        // poll returns null after 20 seconds without a state, and the next assertion turns that
        // into a failure.
        Object[] state = states.poll(20, TimeUnit.SECONDS);
        assertNotNull("no end of login", state);
        assertEquals(UserState.LOGIN, state[0]);
        return (UserDirectoryRetCode) state[1];
    }

    @Test
    public void loginCreatesThisDevicesAgentWithThePushToken() throws Exception {
        assertEquals(UserDirectoryRetCode.NO_ERROR, login("token-a"));

        // Reads the first device agent the server holds for the user, which the login with the
        // push token must have created.
        Map<String, String> agent = server.getDeviceAgents("alice").get(0);
        assertEquals("device-1", agent.get("deviceId"));
        assertEquals(app.getPackageName(), agent.get("appId"));
        assertEquals("push-1", agent.get("addressToken"));
        // the agent's URI the server gave is kept for this device
        assertEquals(server.getUrl() + "/users/alice/deviceagents/" + agent.get("id"),
                UserDirectoryTools.getDeviceAgentUri(app, DeviceTools.getDeviceId(app), app.getPackageName()));
    }

    /** The request helper of the manager's requests; each answer is put in responses as {request type, status, error}. */
    private UserDirectoryRequestHelper requests() {
        return new UserDirectoryRequestHelper(app, manager.getRequestManager().getShareObject(),
                (operationId, requestType, status, response, errorType) -> responses.add(new int[] {requestType, status, errorType}));
    }

    @Test
    public void provisioningANewUserSavesTheUser() throws Exception {
        UserDirectoryRequestHelper helper = requests();
        // the deployment gives the provisioning URL
        helper.getDeployment(server.getUrl());
        // The deployment must be answered before provisioning starts, because provisioning uses
        // the URL it gives.
        assertArrayEquals(new int[] {14, 0, 0}, responses.poll(20, TimeUnit.SECONDS));

        helper.userProvisionning("bob", "pw", "bob@example.org", "Bob", "Stone", "33600000002", true, null);

        assertArrayEquals(new int[] {18, 0, -1}, responses.poll(20, TimeUnit.SECONDS));
        UserDirectoryInfos saved = UserDirectoryTools.getUserInfos(app);
        // The saved user holds the first name, last name and e-mail that were passed to
        // provisioning.
        assertEquals("Bob Stone bob@example.org", saved.firstName + " " + saved.lastName + " " + saved.email);
        // the server created the account (under the number, the login stays on the phone)
        assertEquals(0, server.getDeviceAgents("33600000002").size());
    }

    @Test
    public void anAutoLoginWithNoSavedUserEndsInAnError() throws Exception {
        Map<AccountParameterKey, Object> parameters = new HashMap<AccountParameterKey, Object>();
        parameters.put(AccountParameterKey.URL, server.getUrl());
        parameters.put(AccountParameterKey.AUTH_TOKEN, "token-a");
        manager.setAuthentication(parameters);
        // Only the SET_AUTHENTICATION state is consumed here, and no login is started.
        states.take();
        // no login and no password: the server's answer is compared with the saved user, and there is none
        requests().getUserInformation(null, null, "33600000001", null, server.getUrl() + "/users/alice", null);

        assertArrayEquals(new int[] {11, -2, 30}, responses.poll(20, TimeUnit.SECONDS));
        // Nothing is saved after the error.
        assertNull(UserDirectoryTools.getUserInfos(app));
    }

    @Test
    public void aRefusedTokenEndsLoginWithAnAuthenticationError() throws Exception {
        assertEquals(UserDirectoryRetCode.ERROR_AUTHENTICATION, login("wrong"));
    }

    @Test
    public void aRefusedDeviceAgentEndsLoginWithTooManyDevices() throws Exception {
        // With a limit of zero device agents, the server refuses the agent that the login tries to
        // create.
        server.setMaxDeviceAgents(0);
        assertEquals(UserDirectoryRetCode.ERROR_TOO_MANY_DEVICES, login("token-a"));
    }

    @Test
    public void aServerThatIsDownEndsLoginWithANetworkError() throws Exception {
        // The URL is read while the server runs, so the manager is pointed at that address after
        // the server stops.
        String url = server.getUrl();
        server.stop();
        Map<AccountParameterKey, Object> parameters = new HashMap<AccountParameterKey, Object>();
        parameters.put(AccountParameterKey.URL, url);
        parameters.put(AccountParameterKey.AUTH_TOKEN, "token-a");
        manager.setAuthentication(parameters);
        states.take();
        manager.login();
        Object[] state = states.poll(20, TimeUnit.SECONDS);
        assertEquals(UserState.LOGIN, state[0]);
        assertEquals(UserDirectoryRetCode.ERROR_NETWORK, state[1]);
        // The server is started again before tearDown stops it.
        server.start();
    }
}
