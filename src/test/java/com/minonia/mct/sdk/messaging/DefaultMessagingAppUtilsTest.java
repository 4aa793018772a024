/*
 * Two Robolectric tests of DefaultMessagingAppUtils built on the app context and its
 * PackageManager. The first makes another package the default SMS app, then expects
 * becomeDefaultMessagingApp(true) and enableMessagingComponents to succeed, SmsReceiver to be
 * enabled and the previous default to be saved through MessagingUtils. The second saves and
 * installs a previous default while this app holds the role, and expects restoreDefaultSmsApp to
 * start an ACTION_CHANGE_DEFAULT request naming that package and to leave SmsReceiver disabled.
 */
package com.minonia.mct.sdk.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Telephony;

import com.minonia.mct.sdk.messaging.receivers.SmsReceiver;
import com.minonia.util.LogImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

/** The default SMS app question before a message restore, and handing the role back after it. */
@RunWith(RobolectricTestRunner.class)
public class DefaultMessagingAppUtilsTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The same PackageManager goes to the utilities and to the assertions, so component states
     * they set are what the tests read.
     */
    private final PackageManager packageManager = context.getPackageManager();

    private DefaultMessagingAppUtils utils() {
        return new DefaultMessagingAppUtils(context, new LogImpl(), packageManager);
    }

    @Test
    public void asksWhenAnotherAppIsTheDefaultAndEnablesTheRole() {
        // Another package holds the role, so the utilities have a default to save and a reason to
        // ask.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        DefaultMessagingAppUtils utils = utils();

        assertTrue(utils.becomeDefaultMessagingApp(true));
        assertTrue(utils.enableMessagingComponents());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                packageManager.getComponentEnabledSetting(new ComponentName(context, SmsReceiver.class)));
        // The package saved is the one that was default when the request was made.
        assertEquals("com.example.sms", MessagingUtils.getSavedDefaultSmsPackage(context));
    }

    @Test
    public void handsTheRoleBackToTheSavedApp() {
        PackageInfo saved = new PackageInfo();
        saved.packageName = "com.example.sms";
        // The saved package is installed, so the restore deals with a package present on the
        // device.
        shadowOf(packageManager).installPackage(saved);
        MessagingUtils.saveDefaultSmsPackage(context, "com.example.sms");
        // This app now holds the role, so there is one to hand back.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());

        utils().restoreDefaultSmsApp();

        // The change request is the next activity started on the shadow context.
        Intent request = shadowOf(context).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.getAction());
        assertEquals("com.example.sms", request.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                packageManager.getComponentEnabledSetting(new ComponentName(context, SmsReceiver.class)));
    }
}
