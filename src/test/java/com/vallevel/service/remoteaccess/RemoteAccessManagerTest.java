/*
 * Runs a local user directory server holding one user and four contacts, and logs in through
 * UserDirectoryManager to get a request manager. That request manager is handed to
 * RemoteAccessManager, whose refresh reports the contact activity through its observer. The
 * refresh helper turns that observer callback into a blocking wait, so each step waits for the
 * answer before checking it.
 */
package com.vallevel.service.remoteaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.provider.Settings;

import com.vallevel.api.remoteaccess.IContactActivity;
import com.vallevel.api.remoteaccess.RemoteAccessObserver;
import com.vallevel.api.remoteaccess.RemoteAccessRetCode;
import com.vallevel.api.remoteaccess.RemoteAccessState;
import com.vallevel.api.remoteaccess.RemoteAccessStateKey;
import com.vallevel.api.userdirectory.AccountParameterKey;
import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.vallevel.api.userdirectory.UserState;
import com.vallevel.api.userdirectory.UserStateKey;
import com.vallevel.service.userdirectory.UserDirectoryManager;
import com.vallevel.service.userdirectory.UserDirectoryServer;
import com.vallevel.tools.DateTools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RemoteAccessManagerTest {

    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final UserDirectoryServer server = new UserDirectoryServer();

    @After
    public void tearDown() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<IContactActivity> refresh(RemoteAccessManager remoteAccess) throws InterruptedException {
        final LinkedBlockingQueue<Map<RemoteAccessStateKey, Object>> ends = new LinkedBlockingQueue<Map<RemoteAccessStateKey, Object>>();
        RemoteAccessObserver observer = new RemoteAccessObserver() {
            @Override
            public void onRemoteAccessState(RemoteAccessState state, Map<RemoteAccessStateKey, Object> informations) {
                ends.add(informations);
            }
        };
        remoteAccess.registerObserver(observer);
        remoteAccess.refreshContactActivity();
        Map<RemoteAccessStateKey, Object> end = ends.poll(20, TimeUnit.SECONDS);
        remoteAccess.unregisterObserver(observer);
        assertNotNull("no end of refresh", end);
        // A refresh ending in any error code other than NO_ERROR fails here, before the response
        // is read.
        assertEquals(RemoteAccessRetCode.NO_ERROR, end.get(RemoteAccessStateKey.ERROR_CODE));
        return (ArrayList<IContactActivity>) end.get(RemoteAccessStateKey.RESPONSE_VALUE);
    }

    @Test
    public void refreshCountsTheContactsChangedInEachPeriodFromOneBatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Setting ANDROID_ID gives the device a known id for the login.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
        server.start();
        server.addUser("bob", "secret", "token-b", "33600000002");
        long now = System.currentTimeMillis();
        // The contacts changed 1 minute, 3 days, 20 days and 60 days ago, and the first and third
        // have icons.
        server.addContact("bob", DateTools.formatStatusDate(now - 60 * 1000), "http://127.0.0.1/icons/1");
        server.addContact("bob", DateTools.formatStatusDate(now - 3 * DAY), null);
        server.addContact("bob", DateTools.formatStatusDate(now - 20 * DAY), "http://127.0.0.1/icons/3");
        server.addContact("bob", DateTools.formatStatusDate(now - 60 * DAY), null);

        // the address book's URL comes from the login's user information
        UserDirectoryManager userDirectory = new UserDirectoryManager(app);
        final LinkedBlockingQueue<UserState> states = new LinkedBlockingQueue<UserState>();
        userDirectory.registerObserver(new UserDirectoryObserver() {
            @Override
            public void onUserState(UserState state, Map<UserStateKey, Object> informations) {
                states.add(state);
            }
        });
        Map<AccountParameterKey, Object> parameters = new HashMap<AccountParameterKey, Object>();
        parameters.put(AccountParameterKey.URL, server.getUrl());
        parameters.put(AccountParameterKey.AUTH_TOKEN, "token-b");
        userDirectory.setAuthentication(parameters);
        userDirectory.login();
        // The first state reported is discarded, because the login's end is the second.
        states.take();
        assertEquals(UserState.LOGIN, states.poll(20, TimeUnit.SECONDS));

        RemoteAccessManager remoteAccess = new RemoteAccessManager(app, userDirectory.getRequestManager());
        ArrayList<IContactActivity> activities = refresh(remoteAccess);
        // The counts grow from period to period. The first period counts 1, the contact from a
        // minute ago. The second counts 2, adding the one from 3 days ago. The third counts 3,
        // adding the one from 20 days ago. The contact from 60 days ago falls in none of them.
        assertEquals(3, activities.size());
        assertEquals(1, activities.get(0).getCount());
        assertEquals(2, activities.get(1).getCount());
        assertEquals(3, activities.get(2).getCount());
        // Only contacts with an icon add thumbnails. The 3-day-old contact has none, so the second
        // period shows just the first icon, while the third period adds the 20-day-old contact's
        // icon.
        assertEquals(Arrays.asList("http://127.0.0.1/icons/1"), activities.get(1).getThumbnails());
        assertEquals(Arrays.asList("http://127.0.0.1/icons/1", "http://127.0.0.1/icons/3"), activities.get(2).getThumbnails());

        // unchanged counts come back as 304 for their etags and are kept
        assertEquals(3, refresh(remoteAccess).get(2).getCount());
    }
}
