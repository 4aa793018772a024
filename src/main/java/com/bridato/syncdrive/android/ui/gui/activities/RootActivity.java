/*
 * Base activity that refuses to run unless the shared application state counts as running,
 * finishing itself and, after a crash, relaunching the app at most once per process. While running
 * it keeps the screen on. On each resume it may refresh the remote configuration in the
 * background, and if the client part changed, checkUpdate may replace the task with the upgrade
 * screen. A broadcast receiver lets one exit broadcast finish every instance that registered it
 * and mark the application EXITING. It also builds internal menu item views by reflection, opens
 * and closes instrumentation pages, and gives subclasses two hooks for runtime-state handling.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater.ConfigChangedType;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.nab.util.UpdateCheckUtils;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.permission.MarshmallowPermissionHelper;
import com.bridato.syncdrive.android.ui.util.MenuInflaterWrapper;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.p2p.containers.Os;
import com.minonia.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.inject.Inject;

/**
 * Every injected field stays null until onCreate runs application.inject(this), so subclasses must
 * call super.onCreate before touching any of them.
 */
public abstract class RootActivity extends ActivityTracer {

    @Inject
    protected NotificationCreator mNotificationCreator;

    @Inject
    protected ActivityRuntimeState mActivityRuntimeState;

    @Inject
    public ActivityLauncher mActivityLauncher;

    @Inject
    public ApiConfigManager mApiConfigManager;

    @Inject
    public PermissionManager mPermissionManager;

    /**
     * Set by checkUpdate from the version comparison, and only read there.
     */
    private boolean upgradeAvailable;

    /**
     * Read and written through the synchronized accessors below, which lock on this activity.
     */
    protected boolean exiting = false;

    /**
     * Static, so it outlives single activity instances: the first activity created after a crash
     * relaunches the app, and later ones in the same process only log.
     */
    private static boolean relaunched = false;

    /**
     * Matters only when isRunningState accepted the state. A subclass that overrides
     * isRunningState to accept a non-RUNNING state can set this flag so that onCreate then stores
     * RUNNING.
     */
    protected boolean pendingRunningState = false;

    /**
     * Name of the instrumentation page opened by setInstrumentationName; onPause ends that page
     * and clears the name so it is ended only once.
     */
    private String instrumentationName;

    private String appUpgradeUrl;

    @Inject
    protected InstrumentationManager mInstrumentationManager;

    @Inject
    protected Log mLog;

    /**
     * Static cache shared by all activities. It is replaced whenever a different menu item view
     * class name is requested.
     */
    protected static Class menuItemViewClass = null;

    /**
     * Cached constructor of menuItemViewClass; it is reset to null whenever the class is reloaded,
     * so it never belongs to another class.
     */
    protected static Constructor menuItemViewConstructor = null;

    /**
     * Guarded by synchronized (this) in the register and unregister methods.
     */
    private ApplicationExitEventReceiver exitReceiver = null;

    @Inject
    protected MarshmallowPermissionHelper mPermissionHelper;

    @Inject
    protected PackageNameHelper mPackageNameHelper;

    /**
     * Matches the (Context, AttributeSet) constructor that layout inflation uses for views.
     */
    private static final Class[] constructorSignature = {
            Context.class,
            AttributeSet.class
    };

    public final synchronized void setExiting(boolean exiting) {
        this.exiting = exiting;
    }

    public final synchronized boolean isExiting() {
        return exiting;
    }

    //===================== ApplicationExitEventReceiver =========================================
    private class ApplicationExitEventReceiver extends BroadcastReceiver {

        private RootActivity activity;

        public ApplicationExitEventReceiver(final RootActivity activity) {
            super();
            this.activity = activity;
            // This app's broadcast of this action finishes every activity that has registered a
            // receiver. A failed registration is swallowed, and the activity then simply ignores the
            // exit broadcast.
            IntentFilter filter = new IntentFilter("com.bridato.syncdrive.android.ui.ACTION_APPLICATION_EXIT");
            // From API 33 a receiver registered at runtime must declare whether it is exported;
            // RECEIVER_NOT_EXPORTED limits it to broadcasts sent from within this app.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    activity.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    activity.registerReceiver(this, filter);
                }
                activity.mLog.debug("RootActivity", "ApplicationExitEventReceiver registered");
            } catch (Exception e) {
            }
        }


        /**
         * Unregistering a receiver that is not registered throws, for instance when registration
         * failed in the constructor; the exception is printed and not rethrown.
         */
        public void unregister() {
            try {
                activity.unregisterReceiver(this);
                activity.mLog.debug("RootActivity", "ApplicationExitEventReceiver unregistered");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * finish() runs here, and exitApplication calls it again after setting EXITING. The class
         * lock makes receivers in several activities update the state one at a time.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            activity.finish();
            synchronized (RootActivity.class) {
                activity.exitApplication();
            }
        }
    }

    /**
     * Registration happens inside the receiver's constructor, so building it is all that is
     * needed; unregisterExitReceiver undoes it.
     */
    protected final void registerExitReceiver() {
        synchronized (this) {
            exitReceiver = new ApplicationExitEventReceiver(this);
        }
    }

    /**
     * The null check and reset make a second call do nothing.
     */
    protected final void unregisterExitReceiver() {
        synchronized (this) {
            if (exitReceiver != null) {
                exitReceiver.unregister();
                exitReceiver = null;
            }
        }
    }

    /**
     * Storing EXITING in the shared state makes any activity created afterwards fail the running
     * check in onCreate and finish itself.
     */
    protected void exitApplication() {
        setExiting(true);
        mApiConfigManager.setApplicationState(ApplicationState.EXITING);
        finish();
    }

    /**
     * Starts the package's own launch intent, which brings up the app's entry activity again.
     */
    private void relaunchApp() {
        Intent i = getPackageManager().getLaunchIntentForPackage(
                getApplicationContext().getPackageName());
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        mLog.debug("RootActivity", "checkIfAppForceCloseOrCrashed, relaunch called");
        startActivity(i);
    }

    /**
     * Subclasses may override this to accept other states; onCreate uses it to decide whether the
     * activity may stay.
     */
    protected boolean isRunningState(ApplicationState currentState) {
        boolean isRunning = false;
        if (currentState == ApplicationState.RUNNING) {
            isRunning = true;
        }

        return isRunning;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application class to be an InjectedApplication. Injection must
        // come before reading mApiConfigManager on the next lines.
        final InjectedApplication application = (InjectedApplication) getApplication();
        application.inject(this);
        boolean invalidState = false;
        ApplicationState currentState = mApiConfigManager.getApplicationState();
        // For example, with state EXITING the notifications are cancelled and the activity
        // finishes with no relaunch. With CRASHED the same happens, plus the one-time relaunch
        // below.
        if (!isRunningState(currentState)) {
            // If app is crashed, force closed or exiting
            invalidState = true;
            mLog.debug("RootActivity", "Exiting due to application crash or relaunch, state: %s, this: 0x%h", currentState, this);
            mNotificationCreator.cancelNotifications();
            setExiting(true);
            if (!isFinishing()) {
                finish();
            }
            if (currentState == ApplicationState.CRASHED) {
                //we dont want to relaunch the app for every crash so added a check to relaunch it only once.
                if (!relaunched) {
                    relaunched = true;
                    // Without either permission the permission screen is started first. The app
                    // then relaunches once.
                    if (!(mPermissionManager.isPermissionGranted(this, PermissionConstant.READ_EXTERNAL_STORAGE) || mPermissionManager.isPermissionGranted(this, PermissionConstant.WRITE_EXTERNAL_STORAGE))) {
                        mActivityLauncher.launchPermissionActivity(this, 3, 2, true);

                    }
                    // When the API level is below 14, this relaunch is posted 200 ms later
                    // on the main thread. Otherwise it runs immediately.
                    if (Build.VERSION.SDK_INT < 14) {
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                relaunchApp();
                            }
                        }, 200);
                    } else {

                        relaunchApp();
                    }
                } else {
                    mLog.debug("RootActivity", "already relauched!");
                }
            }
        }
        // Only a running app gets the keep-screen-on flag and the optional switch to RUNNING.
        if (!invalidState) {
            if (pendingRunningState) {
                mApiConfigManager.setApplicationState(ApplicationState.RUNNING);
                pendingRunningState = false;
            }
            // Keep the screen on while this activity is shown
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getMenuInflater();
        MenuInflaterWrapper.a(this, menu);
        return true;
    }

    /**
     * Each call wraps a new MenuInflaterWrapper, built on the application context, around the
     * framework inflater.
     */
    @Override
    public MenuInflater getMenuInflater() {
        return new MenuInflaterWrapper(getApplicationContext(),
                super.getMenuInflater());
    }

    /**
     * The custom menu item view is built only for the two internal class names, and only when the
     * version check or the config allows it. Every failure returns null, and the framework then
     * inflates the view. For example, on API 9 a request for ListMenuItemView loads the class,
     * caches its constructor, creates the view and queues a background change.
     */
    @Override
    public View onCreateView(final String name, Context context,
                             AttributeSet attrs) {
        View view = null;
        boolean supported = false;
        // FROYO is API 8 and HONEYCOMB is API 11, so this branch covers API 9 and 10 only. The
        // null check below is needed because inflation can run before injection.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            supported = true;
        }
        else { // on other versions only when the config manager enables it
            supported = mApiConfigManager != null && mApiConfigManager.isMenuItemViewsEnabled();
        }

        if (supported) {
            if ("com.android.internal.view.menu.IconMenuItemView".equals(name)
                    || "com.android.internal.view.menu.ListMenuItemView".equals(name)) {

                // When requests alternate between the Icon and List names, the class is reloaded
                // each time and the cached constructor is dropped.
                if (menuItemViewClass == null || !name.equals(menuItemViewClass.getName())) {
                    try {
                        menuItemViewClass = getClassLoader().loadClass(name);
                        menuItemViewConstructor = null;
                    } catch (ClassNotFoundException ignored) {
                        return view;
                    }
                }

                if (menuItemViewClass == null)
                    return view;

                if (menuItemViewConstructor == null) {
                    try {
                        menuItemViewConstructor = menuItemViewClass
                                .getConstructor(constructorSignature);
                    } catch (SecurityException ignored) {
                        return view;
                    } catch (NoSuchMethodException ignored) {
                        return view;
                    }
                }

                if (menuItemViewConstructor == null)
                    return view;

                try {
                    Object[] args = {
                            context, attrs
                    };
                    view = (View) menuItemViewConstructor.newInstance(args);
                    if (view == null)
                        return view;
                } catch (IllegalArgumentException ignored) {
                    return null;
                } catch (InstantiationException ignored) {
                    return null;
                } catch (IllegalAccessException ignored) {
                    return null;
                } catch (InvocationTargetException ignored) {
                    return null;
                }

                final View backgroundView = view;

                // Posting to the main thread's queue applies the background only after the current
                // inflation call has returned the view.
                new Handler().post(new Runnable() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void run() {
                        backgroundView.setBackgroundResource(R.color.e);
                    }
                });

            }
        }
        // Any name or case not handled above falls back to the framework's own view creation.
        if (view == null)
            view = super.onCreateView(name, context, attrs);

        return view;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // re-fetch config if the last fetch is old enough
        mLog.debug("RootActivity", "maintainConfig() called to re-fetchConfig if applicable");
        long savedConfigFetchTime = mApiConfigManager.getConfigFetchTime();
        // -1 means no fetch time is stored, and then no refresh is attempted.
        if (savedConfigFetchTime != -1L &&
                UpdateCheckUtils.isConfigRefreshNeeded(savedConfigFetchTime, mLog)) {
            // The change type is read before the fetch only for logging. After the fetch, an
            // update check runs only when the client part of the config changed (CLIENT or
            // CARRIER_AND_CLIENT).
            AsyncTask refreshConfigAsyncTask = new AsyncTask(mLog) {

                private ConfigChangedType initialChangeType;

                @Override
                protected final Object doInBackground(Object[] params) {
                    log.debug("RootActivity.task refreshConfig", "> re-fetchConfig()");
                    mApiConfigManager.fetchConfig();
                    log.debug("RootActivity.task refreshConfig", "< re-fetchConfig()");
                    return null;
                }

                @Override
                protected final void onPreExecute() {
                    super.onPreExecute();
                    initialChangeType = mApiConfigManager.getConfigChangedType();
                    log.debug("RootActivity.task refreshConfig", "onPreExecute() client config change type : %s", initialChangeType);
                }

                @Override
                protected final void onPostExecute(Object result) {
                    super.onPostExecute(result);
                    ConfigChangedType currentChangeType = mApiConfigManager.getConfigChangedType();
                    log.debug("RootActivity.task refreshConfig", "onPostExecute() current client config change type :%s", currentChangeType);
                    if (currentChangeType == ConfigChangedType.CLIENT || currentChangeType == ConfigChangedType.CARRIER_AND_CLIENT) {
                        log.debug("RootActivity.task refreshConfig", "onPostExecute() client config changed calling check update");
                        checkUpdate();
                    }
                }
            };
            refreshConfigAsyncTask.execute(new Void[0]);
        }
        // Both runtime-state hooks run on every resume, resume first and then pause, whether or
        // not a refresh was started.
        applyResumeRuntimeState();
        applyPauseRuntimeState();
    }

    @Override
    protected void onPause() {

        // Ends the page before super.onPause, pairing with setInstrumentationName.
        if (instrumentationName != null) {
            mInstrumentationManager.endPage(instrumentationName);
            instrumentationName = null;
        }

        super.onPause();
    }

    /**
     * Passes this activity and shouldResumeRuntimeState() to the runtime state object; subclasses
     * change the behaviour by overriding the boolean hook.
     */
    protected void applyResumeRuntimeState() {
        mActivityRuntimeState.a(this, shouldResumeRuntimeState());
    }

    /**
     * Hook for subclasses; the default is false.
     */
    protected boolean shouldHoldRuntimeState() {
        return false;
    }

    protected void applyPauseRuntimeState() {
        mActivityRuntimeState.b(this, shouldHoldRuntimeState());
    }

    /**
     * Hook for subclasses; the default is true.
     */
    protected boolean shouldResumeRuntimeState() {
        return true;
    }

    /**
     * NO_HISTORY keeps the warning screen out of the back stack, and CLEAR_TOP removes activities
     * above an existing WarningActivity instance.
     */
    public final void showWarning(final String message) {
        String title = getString(R.string.eK);
        Intent intent = new Intent(getApplicationContext(),
                WarningActivity.class);
        intent.putExtra("TITLE_FULL", title);
        intent.putExtra("BODY_FULL", message);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * On API 21 and later, any user serial number other than 0 gets a dialog that cannot be
     * cancelled, and its positive button finishes this activity. Any exception, such as a missing
     * user service, is only logged.
     */
    @SuppressLint("NewApi")
    protected final void showMultiUserWarning(DialogFactory dialogFactory,
                                        boolean isMultiUser) {
        // Multi user condition check
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
                long serialNumber = userManager.getSerialNumberForUser(android.os.Process.myUserHandle());
                mLog.debug("RootActivity", "userSerialNumber: %d", serialNumber);
                // 0 is owner, others are guest or secondary users
                if (serialNumber != 0) {
                    DialogListener listener = new DialogListener(true) {
                        @Override
                        public void onPositiveButtonPressed() {
                            finish();
                            super.onPositiveButtonPressed();
                        }
                    };
                    DialogDetails dd = new DialogDetails(
                            this,
                            DialogDetails.MessageType.WARNING,
                            getString(R.string.ci),
                            getString(R.string.ch),
                            getString(R.string.ad), listener
                    );

                    AlertDialog a = DialogFactory.createDialog(dd);
                    a.setOwnerActivity(this);
                    a.setCancelable(false);
                    a.show();
                }
            }
        } catch (Exception e) {
            mLog.debug("RootActivity", "Error", e);
        }
    }

  /**
   * Returns true only when the upgrade activity was started and this activity finished. It returns
   * false when no upgrade is reported or when the config manager is null.
   */
  public final boolean checkUpdate() {
    boolean updateStarted = true;
    mLog.debug("RootActivity", "checkUpdate()");
    if(mApiConfigManager != null) {

        appUpgradeUrl = mApiConfigManager.getAppUpgradeUrl();
        mLog.debug("RootActivity", "getOptionalVersion : " + mApiConfigManager.getOptionalVersion());
        mLog.debug("RootActivity", "getMandatoryVersion : " + mApiConfigManager.getMandatoryVersion());
        mLog.debug("RootActivity", "getAppUpgradeUrl : " + appUpgradeUrl);

        // Compares the installed app version against the mandatory version. Any upgrade found is
        // started as mandatory.
        upgradeAvailable = UpdateCheckUtils.isAppUpgrade(
                UpdateCheckUtils.getAppVersion(this.getApplicationContext(),
                        mLog), mApiConfigManager.getMandatoryVersion());
        if (upgradeAvailable) {
            mLog.debug("RootActivity", "start upgrade activity: %b", upgradeAvailable);
            Intent upgradeIntent = new Intent(this,
                    ApplicationUpgradeActivity.class);
            // FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so up to HONEYCOMB just a new task
            // is requested. Later versions also clear the task, leaving the upgrade screen as its
            // only activity.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.HONEYCOMB)
                upgradeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            else
                upgradeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The URL extra is added only when the config supplies one, so the upgrade screen must
            // handle its absence.
            upgradeIntent.putExtra("mandatory_update", true);
            if (appUpgradeUrl != null)
                upgradeIntent.putExtra(
                        "failure.updUrl",
                        appUpgradeUrl);

            startActivity(upgradeIntent);
            // Finishing here keeps the user from going back past the required upgrade.
            finish();
            return updateStarted;
        }
    }
    else {
        mLog.debug("RootActivity", "checkUpdate() mApiConfigManager == null ");
    }
    return false;
}

    /**
     * The page opened here stays open until the next onPause, which ends it.
     */
    protected final void setInstrumentationName(String instrumentationName) {
        mInstrumentationManager.startPage(instrumentationName);
        this.instrumentationName = instrumentationName;
    }

    /**
     * Detects BlackBerry devices by the manufacturer string "RIM", ignoring case.
     */
    public static boolean isBlackBerry() {
        return Build.MANUFACTURER.equalsIgnoreCase("RIM");
    }

    protected final String getOsName() {
        return isBlackBerry() ? Os.blackberry.toString() : Os.android.toString();
    }

    /**
     * BlackBerry devices report a fixed version string; other devices report
     * Build.VERSION.RELEASE.
     */
    protected final String getOsVersion() {
        return isBlackBerry() ? "10.3.2" : Build.VERSION.RELEASE;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // The back key returns false without reaching super.onKeyDown; every other key uses the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            return false; //make the Activity not to get killed when BackButton tapped.
        }
        return super.onKeyDown(keyCode, event);  //normal implementation
    }
}
