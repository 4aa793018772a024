/*
 * Runs ApiConfigManager's start against the configuration named in the app's resources and checks
 * the effects. The startup flag must clear, a fetch time must be recorded and a mandatory version
 * must be present. The running build's version must not count as needing an upgrade against that
 * version.
 */
package com.bridato.syncdrive.android.model.configuration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bridato.syncdrive.android.model.nab.util.UpdateCheckUtils;
import com.bridato.syncdrive.android.ui.R;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.LogImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start reads the shipped configuration, and this build passes its mandatory version. */
@RunWith(RobolectricTestRunner.class)
public class ApiConfigManagerTest {

    @Test
    public void startReadsTheShippedConfiguration() {
        Context context = RuntimeEnvironment.getApplication();
        LogImpl log = new LogImpl();
        ApiConfigManager manager = new ApiConfigManager(context,
                new PreferencesEndPoint(context.getSharedPreferences("app", 0)), log);
        // The name comes from the app's own string resource, so the test reads the same
        // configuration the build ships.
        manager.setConfigName(context.getString(R.string.api_config_name));
        assertTrue(manager.isStartupRequired());

        manager.start();

        assertFalse(manager.isStartupRequired());
        assertTrue(manager.getConfigFetchTime() > 0);
        assertNotNull(manager.getMandatoryVersion());
        // If the shipped mandatory version is ever raised past this build's own version, this
        // check fails.
        assertFalse(UpdateCheckUtils.isAppUpgrade(UpdateCheckUtils.getAppVersion(context, log),
                manager.getMandatoryVersion()));
    }
}
