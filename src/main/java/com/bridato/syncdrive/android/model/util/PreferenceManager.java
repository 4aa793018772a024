package com.bridato.syncdrive.android.model.util;

import com.minonia.storage.preferences.PreferencesEndPoint;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's settings about the user's account (NAB).
 */
@Singleton
public class PreferenceManager {

    private final PreferencesEndPoint preferencesEndPoint;

    @Inject
    public PreferenceManager(PreferencesEndPoint preferencesEndPoint) {
        this.preferencesEndPoint = preferencesEndPoint;
    }

    /**
     * Sets whether the user is signed in to NAB; the restore-notification check counts as done
     * with it.
     */
    public void updateNabAuthStatus(boolean authenticated) {
        preferencesEndPoint.putBoolean("nabAuthStatus", authenticated);
        preferencesEndPoint.putBoolean("RESTORE_NOTIFICATION_CHECK_ATTEMPTED", authenticated);
    }
}
