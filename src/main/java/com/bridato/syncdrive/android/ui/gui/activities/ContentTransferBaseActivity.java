/*
 * Base for the content-transfer screens. It manages one progress dialog per screen and fills the
 * shared data-collection record that uploadDataCollection sends. connectToService copies the
 * transfer service, the service connection and the MobileContentTransfer object from
 * MctLauncherWrapper. Later calls such as the bandwidth ping, the source-info download, the remote
 * data collection and the try-later exit path read those copied references, so onCreate and
 * initActivity call it before any of them. Category keys such as "photos.sync" go through
 * isCategoryAllowed to filter by target OS, and through getCategoryTitle and
 * getCategoryDisplayName to label counts and statistics. Static fields (access point, progress
 * text, wire statistics, OTG support, HTTPS use) are shared by every instance of every subclass in
 * the process.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.application.ErrorListener;
import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.DataCollectorHandler;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.NetworkValidator;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.model.util.SsidGetter;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ATTSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.utils.BatteryLevelManager;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiDirectUtils;
import com.minonia.auth.AuthenticationStorage;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.mct.android.ui.MctLauncherWrapper;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.sdk.net.wifi.AccessPoint;
import com.minonia.mct.sdk.net.wifi.AutoConnectionHandler;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.p2p.containers.datacollector.Content;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.datacollector.Errors;
import com.minonia.p2p.containers.datacollector.IDataCollectionConstants;
import com.minonia.p2p.containers.datacollector.NPValues;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.utilities.QRCode;
import com.minonia.p2p.utilities.WireStatistic;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.inject.Inject;

import org.json.JSONObject;

public abstract class ContentTransferBaseActivity extends RootActivity
  implements Constants, ErrorListener, IDataCollectionConstants
{
  public static final String tag = ContentTransferBaseActivity.class.getSimpleName();

  @Inject
  public ConnectivityManager mConnectivityManager;

  @Inject
  public WifiManager mWifiManager;

  @Inject
  protected TelephonyManager mTelephonyManager;

  @Inject
  public DataCollectionWrapper mDataCollectionWrapper;

  @Inject
  public MobileContentTransferUtils mMobileContentTransferUtils;

  @Inject
  public MobileContentTransfer mMobileContentTransfer;

  @Inject
  AuthenticationStorage mAuthenticationStorage;

  @Inject
  protected SyncDrive mSyncDrive;

  @Inject
  protected AutoConnectionHandler mAutoConnectionHandler;

  @Inject
  protected PreferencesEndPoint mPreferencesEndPoint;

  @Inject
  protected RoutersList mRoutersList;

  @Inject
  protected UncaughtExceptionHelper mUncaughtExceptionHelper;

  @Inject
  protected NetworkValidator mNetworkValidator;

  @Inject
  protected DialogFactory mDialogFactory;

  @Inject
  protected WifiStatusProvider mWifiStatusProvider;

  @Inject
  protected TelephonyState mTelephonyState;

  @Inject
  public Log mLog;
  /**
   * Holds the last dialog built by showErrorDialog or by checkWifiStatus; each new one replaces
   * the reference.
   */
  protected CustomAlertDialog alertDialog;
  /**
   * The single progress dialog of this screen, null whenever none is open. The show, update and
   * dismiss helpers test it to choose between creating and updating.
   */
  public ProgressDialog progressDialog;
  protected static boolean isReady = false;
  /**
   * Written from the background thread in downloadSourceInfo: first an empty SourceInfo, then the
   * parsed one if JSON arrives.
   */
  public SourceInfo sourceInfo = null;

  /**
   * Set only by initActivity, from its dashboard flag.
   */
  private boolean isFirstStart;
  /**
   * Copied from MctLauncherWrapper by connectToService; null until then or when the launcher holds
   * no transfer service.
   */
  public TransferServiceRemoteInterface remoteService = null;
  private ServiceConnection serviceConnection = null;
  private boolean isConnected = false;
  /**
   * Static, so the secure-mode answer from the last successful ping is seen by every screen;
   * pingWithSize reports it as HTTPSAvailable.
   */
  protected static boolean usedHttps = false;
  public MctLauncherWrapper launcherWrapper = null;
  /**
   * Set to true only on the abandon path of the try-later dialog.
   */
  public boolean isTransferCancelled = false;

  /**
   * Accumulates ping samples across all screens of the process. testBandwidth adds to it and sends
   * its bytes-per-second figure to the service as the baseline.
   */
  public static WireStatistic wireStatistic = new WireStatistic();
  public static long lastPing = 0L;

  /**
   * Static, read from a boolean resource in initActivity. While false, isOtgModeActive reports
   * false and connectToService never sets OTG mode.
   */
  public static boolean isOtgSupported = false;
  /**
   * Cached by connectToService and reset to false on each call; read only through isOtgModeActive.
   */
  private boolean otgModeActive = false;
  /**
   * Set to true by the try-later abandon path, next to the persisted download_app_stop preference.
   */
  public boolean isDownloadStopped = false;

  /**
   * Comma-terminated list built by appendSettingKey, e.g. "a.settings,b.settings,".
   * updateContentTransferStats stores it whole under "settings" when it is not empty.
   */
  protected StringBuffer settingKeys = new StringBuffer();

  protected static boolean isDefaultEnabled = true;
  protected static boolean isNotifyEnabled = true;


  /**
   * Set by updateContentTransferStats to the completed file count of the "messages.sync" category.
   */
  protected long messagesTransferred;
  /**
   * Static, so an access point set from one screen is the one reconnectBlacklistedNetwork hands to
   * the auto-connection handler on any other.
   */
  private static AccessPoint accessPoint = null;
  /**
   * Text of the progress dialog now open, kept static so restoreDialogs on another screen can
   * reopen it. Cleared whenever the dialog is dismissed; showOrUpdateProgress text updates do not
   * change it.
   */
  private static String progressMessage = null;

  /**
   * Its toString names the page in the data-collection shown and hidden events and tags most log
   * lines, so it must not return null.
   */
  protected abstract Object getLogContext();

  public static void setAccessPoint(AccessPoint ap)
  {
    accessPoint = ap;
  }

  protected void onResume()
  {
    this.mLog.debug(getLogContext().toString(), "%s.onResume", new Object[] { getClass().getName() });

    super.onResume();
    // The page is reported as shown after super.onResume, and onPause reports it hidden under the
    // same name, so the context string must stay the same between the two calls.
    this.mDataCollectionWrapper.getDataCollection().getPages().pageShown(getLogContext().toString());
  }

  protected void onPause() {
    super.onPause();
    this.mDataCollectionWrapper.getDataCollection().getPages().pageHidden(getLogContext().toString());
  }

  /**
   * Starts the target screen and then finishes this one, so the user cannot go back to it.
   */
  public final void launchActivity(Class<?> clazz)
  {
    this.mLog.debug("ActivityTracer", "Starting activity %s from %s", clazz.toString(), toString());
    startActivity(createIntent(clazz));
    finish();
  }

  protected final Intent createIntent(Class<?> clazz)
  {
    return new Intent(this, clazz);
  }

  public final void setProgressMessageRes(int resId) {
    // Does nothing when no dialog is open; unlike showOrUpdateProgress, it never creates one.
    if (this.progressDialog != null) {
      String message = getString(resId);
      if (message != null)
        this.progressDialog.setMessage(message);
    }
  }

  public final void setProgressMessage(String message)
  {
    if ((this.progressDialog != null) && (message != null))
      this.progressDialog.setMessage(message);
  }

  public void showProgressDialogRes(int resId)
  {
    // Shows nothing if the resource gives a null string; otherwise any open dialog is replaced by
    // a new one.
    String message = getString(resId);
    if (message != null)
      showProgressDialog(message);
  }

  public final String getCurrentSsid()
  {
    SsidGetter ssidGetter = SsidGetter.getInstance();
    return ssidGetter.readSsid(this.mWifiManager, this.mLog);
  }

  protected final void restoreWifiConfig(Activity activity)
  {
    String currentSsid = getCurrentSsid();

    // Compares the current SSID with the Wi-Fi configuration saved before the transfer. If the
    // phone is still on that network, nothing is undone.
    boolean wasUsingPreconnectedWifi = WifiDirectUtils.isSameNetwork(WifiDirectUtils.getPreconnectedWifiConfig(), currentSsid);
    this.mLog.debug(tag, "restoreWiFiConfig: wasUsingPreconnectedWiFi=%b", new Object[] { Boolean.valueOf(wasUsingPreconnectedWifi) });

    // Otherwise three steps run in order: cancel the transfer session, reconnect the stored access
    // point, then let WifiDirectUtils restore the earlier Wi-Fi state with the routers list.
    if (!wasUsingPreconnectedWifi) {
      forgetWifiIfWhitelisted();
      reconnectBlacklistedNetwork();
      WifiDirectUtils.restoreWifi(activity, this.mLog, this.mRoutersList);
    }
  }

  protected final void forgetWifiIfWhitelisted()
  {
    // The only work is cancel() on the transfer object; nothing happens when that object is null.
    if (this.mMobileContentTransfer != null) {
      this.mLog.debug(getLogContext().toString(), "forgetCurrentWiFiNetworkIfWhiteListed() is called!");
      this.mMobileContentTransfer.cancel();
    }
  }

  protected final void reconnectBlacklistedNetwork()
  {
    if ((this.mAutoConnectionHandler != null) && 
      (accessPoint != null)) {
      this.mLog.debug(getLogContext().toString(), "reconnecttBlackListedNetwork() is called!");
    }

    this.mAutoConnectionHandler.reconnect(accessPoint);
  }

  public final void showProgressDialog(String title) {
    // Dismisses any open dialog first, so at most one exists and its reference is never
    // overwritten while it is still showing.
    dismissProgressDialog();
    // Skipped while the activity is finishing. In that case progressDialog and progressMessage
    // stay null, because dismissProgressDialog already cleared them.
    if (!isFinishing()) {
      
      this.progressDialog = new ProgressDialog(this);
      // Style 0 is ProgressDialog.STYLE_SPINNER. Because the dialog is not cancelable, only
      // dismissProgressDialog closes it; the Back key does not.
      this.progressDialog.setProgressStyle(0);
      this.progressDialog.setCancelable(false);
      this.progressDialog.setMessage(title);
      this.progressDialog.show();
      
      progressMessage = title;
    }
  }

  public final void showOrUpdateProgressRes(int resId)
  {
    // Passes the resource text on; see showOrUpdateProgress for the create-or-update choice.
    showOrUpdateProgress(getString(resId));
  }

  public final void showOrUpdateProgress(String message) {
    // The first call creates the dialog and later calls only change its text. For example, calling
    // with "A" then "B" leaves one dialog showing "B", while progressMessage still holds "A".
    if (this.progressDialog == null)
      showProgressDialog(message);
    else
      this.progressDialog.setMessage(message);
  }

  public void dismissProgressDialog()
  {
    if (this.progressDialog != null) {
      // Hides and then dismisses the dialog. Clearing both the reference and the static text
      // afterwards stops restoreDialogs from reopening it.
      this.progressDialog.hide();
      this.progressDialog.dismiss();
      this.progressDialog = null;

      progressMessage = null;
    }
  }

  /**
   * Shows again, on this screen, the progress dialog that was open when the screen was left
   * (progressMessage keeps its text).
   */
  protected final void restoreDialogs(DialogFactory dialogFactory, boolean dialogShown)
  {
    if (dialogShown && (progressMessage != null)) {
      showProgressDialog(progressMessage);
    }
  }

  /**
   * Finishes early when startup is still required and this screen was not opened as the app entry
   * activity, unless the app opened it itself: the launcher service (started by a calling app, or
   * waiting for the OTG cable) has connected the transfer service in this process. The action bar
   * setup and the service lookup below still run in that case.
   */
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The launcher wrapper is fetched before the startup check, so the field is set even when the
    // screen finishes at once.
    this.launcherWrapper = MctLauncherWrapper.getInstance(getApplicationContext());

    // All three must hold for the early finish: no is_app_entry_activity extra (missing counts as
    // false), startup still required, and no transfer service in the launcher.
    if (!(getIntent().getBooleanExtra("is_app_entry_activity", false)) && this.mApiConfigManager.isStartupRequired()
        && MctLauncherWrapper.getTransferService() == null) {
      finish();
    }
    else {
      // The exit receiver is registered only on the normal path, but onDestroy unregisters it on
      // every path.
      registerExitReceiver();

      if (getSupportActionBar() != null)
      {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }

    }

    // Runs on every path and replaces the action-bar setup above. 16 is
    // ActionBar.DISPLAY_SHOW_CUSTOM, so only the custom layout shows, and the home and up flags
    // set earlier are turned off again.
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayOptions(16);
      getSupportActionBar().setCustomView(R.layout.e);
      getSupportActionBar().setDisplayShowHomeEnabled(false);
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      // Sets the title text inside the custom layout, through the title view that
      // setActionBarTitleRes looks up.
      setActionBarTitleRes(R.string.d);
    }

    connectToService();
  }

  protected void initActivity(Bundle aSavedInstanceState, boolean aIsDashboard)
  {
    // This is RootActivity's onCreate, not this class's, so on this path the early-finish check
    // and the custom action bar are skipped.
    super.onCreate(aSavedInstanceState);

    this.mLog.debug(getLogContext().toString(), "%s.onCreate(...,first=%b)", new Object[] { getClass().getName(), Boolean.valueOf(aIsDashboard) });

    this.isFirstStart = aIsDashboard;

    this.launcherWrapper = MctLauncherWrapper.getInstance(getApplicationContext());
    // Must be set before connectToService below, which reads it to decide OTG mode.
    isOtgSupported = getResources().getBoolean(R.bool.S);

    // A dashboard start marks the application STARTING and sends an MctUpdateBroadcast before
    // anything else.
    if (aIsDashboard) {
      this.mApiConfigManager.setApplicationState(ApplicationState.STARTING);
      MctUpdateBroadcast.send(this, 1, null, null, null);
    }

    // While the app is exiting, the state change, the receiver registration and connectToService
    // are all skipped, so remoteService stays null for this screen.
    if (!(isExiting())) {
      // Non-dashboard screens move straight to RUNNING; the dashboard stays STARTING here.
      if (!aIsDashboard) {
        this.mApiConfigManager.setApplicationState(ApplicationState.RUNNING);
      }

      registerExitReceiver();
      connectToService();
    }
  }

  protected void onDestroy()
  {
    // Unregisters before super.onDestroy, while the activity is still fully alive.
    unregisterExitReceiver();
    super.onDestroy();
  }

  protected static void resetStaticState()
  {
  }

  protected void onStop() {
    super.onStop();
    // Dismissing on stop also clears progressMessage, so a dialog open when the screen goes to the
    // background is not reopened later by restoreDialogs.
    dismissProgressDialog();
    this.mLog.i(tag, "from On stop..");
  }

  public final void showWarning2(String message) {
    String title = getString(R.string.ac);

    // The title comes from a fixed resource; only the body varies.
    startWarningActivity(title, message);
  }

  public final void startWarningActivity(String titleText, String bodyText) {
    Intent intent = new Intent(getApplicationContext(), WarningActivity.class);

    intent.putExtra("TITLE_FULL", titleText);
    intent.putExtra("BODY_FULL", bodyText);

    // 1409286144 is 0x54000000, the Intent flags NO_HISTORY, NEW_TASK and CLEAR_TOP. NEW_TASK is
    // what lets the application context below start an activity.
    intent.setFlags(1409286144);

    getApplicationContext().startActivity(intent);
  }

  public final void finishAllActivities() {
    this.mLog.debug(getLogContext().toString(), "%s.finishAllActivities: state=%s", new Object[] { getClass().getName(), this.mApiConfigManager.getApplicationState() });
    // The Exception is created only so its stack trace shows in the debug log which caller started
    // the exit.
    this.mLog.debug(getLogContext().toString(), "stacktrace(for debug): %s", new Object[] { android.util.Log.getStackTraceString(new Exception()) });

    // The exiting flag and the EXITING state are set before finish; initActivity reads isExiting
    // on this path. Only this activity is finished directly.
    setExiting(true);
    this.mApiConfigManager.setApplicationState(ApplicationState.EXITING);

    if (!(isFinishing())) {
      finish();
    }

    Runtime.getRuntime().gc();
  }

  /**
   * Fixed answers for RootActivity's runtime-state hooks: every state counts as running, and the
   * runtime state is held but never resumed.
   */
  @Override
  protected final boolean isRunningState(ApplicationState aState) {
    return true;
  }

  @Override
  protected final boolean shouldResumeRuntimeState() {
    return false;
  }

  @Override
  protected final boolean shouldHoldRuntimeState()
  {
    return true;
  }

  protected static String stripNonDigits(String aMsisdn) {
    // Returns null for null or empty input; otherwise only the digits remain. For example, "(12)
    // 34-5" gives "12345", and a string with no digits gives "" rather than null.
    return (TextUtils.isEmpty(aMsisdn))
      ? null
      : aMsisdn.replaceAll("\\D+", "");
  }

  public final void showRoamingWarning() {
    // Started from this activity with the same flags as startWarningActivity, so the roaming
    // warning also has no history entry.
    Intent intent = new Intent(this, WarningActivity.class);

    String title = getResources().getString(R.string.bL);
    String body = getResources().getString(R.string.bK);

    intent.putExtra("TITLE_FULL", title);
    intent.putExtra("BODY_FULL", body);

    intent.setFlags(1409286144);
    startActivity(intent);
  }

  public final void connectToService()
  {
    // Replaces the injected objects with the launcher's static ones. Any of them may be null,
    // which the null checks here and in callers allow for.
    this.mMobileContentTransfer = MctLauncherWrapper.getMobileContentTransfer();
    this.serviceConnection = MctLauncherWrapper.getServiceConnection();
    this.remoteService = MctLauncherWrapper.getTransferService();

    // Reset on every call, so a true value from an earlier connection cannot outlive a disconnect.
    this.otgModeActive = false;

    // OTG mode is recorded only when the resource allows OTG and the transfer object reports
    // connected. For example, OTG supported but not connected gives false.
    if (isOtgSupported) {
      if ((this.mMobileContentTransfer != null) && (this.mMobileContentTransfer.isConnected())) {
        this.otgModeActive = true;
      }

    }

    this.mLog.debug(getLogContext().toString(), "connectToService() isOTGModeActive=%b", new Object[] { Boolean.valueOf(this.otgModeActive) });
  }

  /**
   * Returns the flag cached by connectToService. It is always false when OTG is not supported,
   * whatever the cached value holds.
   */
  public final boolean isOtgModeActive()
  {
    boolean isOtgModeActive = false;

    if (isOtgSupported) {
      this.mLog.debug(getLogContext().toString(), "isOTGModeActive() called, isOTGModeActive=%b", new Object[] { Boolean.valueOf(this.otgModeActive) });
      isOtgModeActive = this.otgModeActive;
    }

    return isOtgModeActive;
  }

  protected final boolean isValidNetwork(String aRemoteIpAddress) {
    boolean result = true;
    // Roaming always gives false without asking the validator; otherwise the validator's answer
    // for the remote IP is used.
    if (!(this.mTelephonyState.isRoaming()))
      result = this.mNetworkValidator.isValid(aRemoteIpAddress);
    else {
      this.mLog.debug(getLogContext().toString(), "isValidNetwork: Roaming, returning false");
      result = false;
    }
    this.mLog.debug(getLogContext().toString(), "isValidNetwork: %b", new Object[] { Boolean.valueOf(result) });

    return result;
  }

  protected final boolean checkBatteryLevel() {
    // OTG and Wi-Fi transfers read different threshold resources. The chosen threshold also fills
    // the warning text, together with the title string also used for the action bar.
    int batteryThreshold = (isOtgModeActive())
      ? getResources().getInteger(R.integer.g)
      : getResources().getInteger(R.integer.e);

    BatteryLevelManager batteryLevelManager = new BatteryLevelManager(getApplicationContext(), batteryThreshold);

    String low_battery_lbl = getString(R.string.aj);
    String low_battery_msg = getString(R.string.aC, new Object[] { Integer.valueOf(batteryThreshold), getString(R.string.d) });

    return batteryLevelManager.isLevelSufficient(low_battery_lbl, low_battery_msg);
  }

  public final void tryAutoConnect(AutoConnectionHandler autoConnectionHandler, boolean force, boolean showWarning)
  {
    // Returns silently on devices without telephony, when no handler is passed, or when the
    // resource flag is off.
    if ((!(getPackageManager().hasSystemFeature("android.hardware.telephony"))) || (autoConnectionHandler == null) || (!(getResources().getBoolean(R.bool.k)))) {
      return;
    }

    // The result of connect is taken as the roaming state. The warning is shown only for an
    // attempt that is not forced and that asked for it.
    boolean isRoaming = autoConnectionHandler.connect(force);

    if ((!(force)) && (showWarning) && (isRoaming))
      showRoamingWarning();
  }

  public final void setRemoteDataCollection()
  {
    try
    {
      // Needs a bound remote service even in OTG mode, where the JSON is read from OTGManager
      // instead of the service.
      if (this.remoteService != null) {
        String jsonString = null;

        if (isOtgModeActive())
          jsonString = OTGManager.getInstance().retrieveSourceDcStatus();
        else {
          jsonString = this.remoteService.getDataCollection(40000);
        }

        this.mLog.verbose(tag, "setRemoteDataCollection() : " + jsonString);
        // A null answer leaves the stored remote collection unchanged. Malformed JSON or a service
        // failure is caught below and only logged.
        if (jsonString != null) {
          DataCollection dc = new DataCollection(new JSONObject(jsonString));
          this.mDataCollectionWrapper.setRemoteCollection(dc);
        }
      }
    } catch (Exception e) {
      this.mLog.error(tag, "ERROR setRemoteDataCollection()", e, new Object[0]);
    }
  }

  /**
   * Writes into the networking table only. recordOtgDataCollection also sets the OTG table.
   */
  public final void recordLinkType(String linkType)
  {
    this.mDataCollectionWrapper.getDataCollection().getNetworking().put("link_type", linkType);
  }

  protected final void applyDataCollectionInfo()
  {
    // The OS API version is set whether or not data collection is enabled.
    MctUtils.setOsApiVersion(getResources().getString(R.string.bG));

    if (getResources().getBoolean(R.bool.o)) {
      this.mLog.i(getLogContext().toString(), "Data collection is enabled");

      getResources().getString(R.string.bJ);
      getResources().getString(R.string.bH);
      getResources().getString(R.string.bI);
      getResources().getString(R.string.bG);
      getResources().getString(R.string.bF);

      // A number the user entered by hand is read from preferences and passed with the account
      // record when subscriber info is applied.
      String mdn = this.mPreferencesEndPoint.getString("manual_mdn");

      DataCollectorHandler.applySubscriberInfo(this, this.mDataCollectionWrapper.getDataCollection().getAccount(), mdn);

      TimeZone tz = TimeZone.getDefault();
      // Stores the zone ID string, such as "Europe/Paris", not an offset.
      this.mDataCollectionWrapper.getDataCollection().getNpValues().setTimeZone(tz.getID());

      setAdditionalValue("mct_unified", String.valueOf(getResources().getBoolean(R.bool.B)));
      setAdditionalValue("device_id", getAndroidId());

      // Records the install type and the app version before the operator and device fields are
      // filled.
      relaunchApp();
      NPValues npvals = this.mDataCollectionWrapper.getDataCollection().getNpValues();

      // Operator codes come from the system TelephonyManager looked up here, not from the injected
      // mTelephonyManager.
      TelephonyManager tMgr = (TelephonyManager)getSystemService("phone");
      npvals.setNetworkOperator(tMgr.getNetworkOperator());
      npvals.setSimOperator(tMgr.getSimOperator());
      npvals.setCarrierName(getString(R.string.Y));
      this.mLog.debug(tag, "applyDataCollectionDeviceInfo");
      // The OS name and the model are each stored under two keys, so readers of either key find
      // them.
      this.mDataCollectionWrapper.getDataCollection().getDevice().put("os", getOsName());
      this.mDataCollectionWrapper.getDataCollection().getDevice().put("os_version", getOsVersion());
      this.mDataCollectionWrapper.getDataCollection().getDevice().put("manufacturer", Build.MANUFACTURER);
      this.mDataCollectionWrapper.getDataCollection().getDevice().put("model", Build.MODEL);
      this.mDataCollectionWrapper.getDataCollection().getDevice().put("device_model", Build.MODEL);
      this.mDataCollectionWrapper.getDataCollection().getDevice().put("device_os", getOsName());
      this.mDataCollectionWrapper.getDataCollection().getDevice().put("device_id", getAndroidId());

      String errorString = this.mUncaughtExceptionHelper.getLastCrash();

      // A stored last crash adds error 1003 only once; the key check stops repeated calls from
      // adding it again.
      if (errorString != null) {
        Errors errors = this.mDataCollectionWrapper.getDataCollection().getErrors();
        if (!(errors.getErrorMap().containsKey(Integer.valueOf(1003)))) {
          this.mLog.debug(getLogContext().toString(), "applyCrashError: %s", new Object[] { errorString });
          errors.addError(1003);
        }
      }
    } else {
      this.mLog.i(getLogContext().toString(), "Data collection is disabled");
    }
  }

  public final void applyDataCollectionWifiSettings()
  {
    // Works only when collection is enabled. Any failure, such as a null SSID or missing
    // connection info, is logged and leaves the networking fields as they were.
    if (getResources().getBoolean(R.bool.o))
      try
      {
        WifiInfo wInfo = this.mWifiManager.getConnectionInfo();
        String ssid = SsidGetter.getInstance().readSsid(this.mWifiManager, this.mLog);

        this.mLog.i(getLogContext().toString(), "applyDataCollectionWifiSettings setting SSID LinkSpeed and Channel Width");
        // Removes the quotes Android puts around SSIDs, so a value read as "HomeNet" in quotes is
        // stored as HomeNet.
        this.mDataCollectionWrapper.getDataCollection().getNetworking().put("ssid", ssid.replace("\"", ""));
        this.mDataCollectionWrapper.getDataCollection().getNetworking().put("link_speed", wInfo.getLinkSpeed());
        this.mDataCollectionWrapper.getDataCollection().getNetworking().put("channel_width", wInfo.getRssi());
      }
      catch (Exception ex) {
        this.mLog.error(getLogContext().toString(), "applyDataCollectionWifiSettings", ex, new Object[0]);
      }
  }

  protected final void recordOtgDataCollection()
  {
    this.mLog.i(getLogContext().toString(), "recordOTGDataCollection ");
    this.mDataCollectionWrapper.getDataCollection().getOtg().put("link_type", "otg");
    recordLinkType("otg");
  }

  public final String getCompatibilityVersion() {
    // Read from a string resource on every call and logged each time.
    String compatibilityVersion = getString(R.string.bx);
    this.mLog.debug(tag, "Compatibility version is set to %s", new Object[] { compatibilityVersion });
    return compatibilityVersion;
  }

  private void relaunchApp() {
    // Exactly one install type is set: preloaded wins over store, and default applies when neither
    // flag is on.
    if (getResources().getBoolean(R.bool.E))
      this.mDataCollectionWrapper.getDataCollection().getNpValues().setPreloadedApp();
    else if (getResources().getBoolean(R.bool.M))
      this.mDataCollectionWrapper.getDataCollection().getNpValues().setStoreApp();
    else {
      this.mDataCollectionWrapper.getDataCollection().getNpValues().setDefaultApp();
    }

    // Starts empty, so a failed package lookup stores an empty version instead of stopping the
    // method.
    String version = "";
    try {
      PackageInfo packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      version = packInfo.versionName;
    } catch (PackageManager.NameNotFoundException nnfe) {
      this.mLog.error(tag, "Cannot retrieve version", nnfe, new Object[0]);
    }

    this.mLog.debug(tag, "Data Collection Application version is %s", new Object[] { version });
    // The same version goes both into the additional values and into the application record.
    setAdditionalValue("version", version.toString());
    this.mDataCollectionWrapper.getDataCollection().getApplication().put("version", version.toString());
  }

  private String getAndroidId() {
    String deviceId = null;
    // Returns null when the settings lookup throws; the failure is only logged.
    try {
      deviceId = Settings.Secure.getString(getContentResolver(), "android_id");
    } catch (Exception ex) {
      this.mLog.error(tag, "Cannot retrieve device Id", ex, new Object[0]);
      ex.printStackTrace();
    }

    return deviceId;
  }

  protected static String truncateString(String longString) {
    String output = longString;
    // Strings longer than 25 characters keep the first 25 plus "...". For example, 30 characters
    // become 28. Strings of 25 or fewer and null come back unchanged.
    if ((longString != null) && (longString.length() > 25)) {
      output = longString.substring(0, 25) + "...";
    }

    return output;
  }

  protected final void showTryLaterDialog()
  {
    String title = getResources().getString(R.string.dH);
    String message = getResources().getString(R.string.dF);

    // try_later is recorded before the dialog is shown, so it stands whichever way the dialog is
    // closed.
    this.mDataCollectionWrapper.getDataCollection().getNpValues().putAdditionalValue("try_later", "true");

    // The first button only records back_button=true. The second button's listener is passed as
    // null here and set just below.
    DialogDetails dialogDetails1 = new DialogDetails(this, DialogDetails.MessageType.WARNING, title, message, getString(R.string.aB), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int item)
      {
        ContentTransferBaseActivity.this.mDataCollectionWrapper.getDataCollection().getNpValues().putAdditionalValue("back_button", "true");
      }
    }
    , getString(R.string.cG),  null);

    dialogDetails1.setNegativeListener(new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int item)
      {
        try {
          // The abandon path first records remind_me, back_button=false, error 213 and an
          // abandoned transfer status.
          ContentTransferBaseActivity.this.mDataCollectionWrapper.getDataCollection().getNpValues().putAdditionalValue("remind_me", "true");
          ContentTransferBaseActivity.this.mDataCollectionWrapper.getDataCollection().getNpValues().putAdditionalValue("back_button", "false");
          ContentTransferBaseActivity.this.mDataCollectionWrapper.getDataCollection().getErrors().addError(213);
          ContentTransferBaseActivity.this.mDataCollectionWrapper.getDataCollection().getFunctionalDuration().put("transfer_status", "abandoned");
          // Persisted in preferences, so the stop choice outlives this process.
          ContentTransferBaseActivity.this.mPreferencesEndPoint.putBoolean("download_app_stop", true);
          isDownloadStopped = true;

          // Transfer threads stop before the peer is told, through the service or OTG, that the
          // app is exiting.
          Mct.getInstance().stopThreads();

          if (ContentTransferBaseActivity.this.remoteService != null) {
            ContentTransferBaseActivity.this.remoteService.sendAppExit();
          }

          if (ContentTransferBaseActivity.this.isOtgModeActive()) {
            OTGManager.initialize(ContentTransferBaseActivity.this.getApplicationContext(), ContentTransferBaseActivity.this.mLog, null).notifyAppExit();
          }

          ContentTransferBaseActivity.this.isTransferCancelled = true;

          // Stats are computed before the upload so the uploaded record carries the final counts.
          // The reminder is posted before the exit call.
          ContentTransferBaseActivity.this.updateContentTransferStats();
          ContentTransferBaseActivity.this.uploadDataCollection();
          ContentTransferBaseActivity.this.showRemindNotification();
          SyncDrive.exitApplication(ContentTransferBaseActivity.this);
        }
        catch (Exception ex) {
          System.out.println("Exception while openign WIFI Settings screen ::::");
          ex.printStackTrace();
        }
      }
    }); CustomAlertDialog tryLaterDialog = DialogFactory.createDialog(dialogDetails1);

    // Owner is set before show so the dialog is tied to this activity.
    tryLaterDialog.setOwnerActivity(this);

    tryLaterDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
    {
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
      {
        boolean bValue = true;
        // Key code 4 is KEYCODE_BACK. Back records back_button=true and returns false, so the
        // dialog still handles the key itself; every other key returns true and is consumed.
        if (keyCode == 4) {
          ContentTransferBaseActivity.this.mDataCollectionWrapper.getDataCollection().getNpValues().putAdditionalValue("back_button", "true");
          bValue = false;
        }
        return bValue;
      }
    });
    tryLaterDialog.show();
  }

  public final void clearReminderFlags()
  {
    // Resets the three flags the try-later dialog writes, storing "false" strings rather than
    // removing the keys.
    this.mDataCollectionWrapper.getDataCollection().getNpValues().putAdditionalValue("try_later", "false");
    this.mDataCollectionWrapper.getDataCollection().getNpValues().putAdditionalValue("remind_me", "false");
    this.mDataCollectionWrapper.getDataCollection().getNpValues().putAdditionalValue("back_button", "false");
  }

  protected final boolean hasActiveTransfer()
  {
    // True only when the transfer object exists and its items-by-category collection is not empty.
    return ((this.mMobileContentTransfer == null) || (this.mMobileContentTransfer.getItemsByCategory().isEmpty()))
      ? false
      : true;
  }

  protected final void testBandwidth(int[] pings) {
    // Only the first ping size is measured.
    for (int i = 0; i <= 0; ++i) {
      // pings must hold at least one element, or this index throws.
      int size = pings[i];
      // Wall-clock time around one ping is recorded together with the ping size.
      long start = System.currentTimeMillis();
      boolean pingSuccess = pingWithSize(size);
      if (pingSuccess) {
        wireStatistic.add(System.currentTimeMillis() - start, size);

        this.mLog.debug(tag, "successful ping: size=%d, speed=%d (bytes/sec)", Integer.valueOf(size), Long.valueOf(wireStatistic.getBytesPerSecond()));
      } else {
        // A failed ping still adds a sample, with 1 and 1, rather than nothing.
        wireStatistic.add(1L, 1L);
      }
    }
    if (this.remoteService != null)
      try {
        // The accumulated rate over all samples, not only this ping's, becomes the service
        // baseline; it is read back just for the log.
        this.remoteService.setStatisticsBaseline(wireStatistic.getBytesPerSecond());
        this.mLog.debug(tag, "perceived service speed=%d (bytes/sec)", Long.valueOf(this.remoteService.getStatisticsBaseline()));
      }
      catch (Exception e) {
        this.mLog.error(tag, "ERROR testBandWidth()", e, new Object[0]);
      }
  }

  private boolean pingWithSize(int i)
  {
    boolean pingSuccess = false;
    // The ping target is a file in the storage directory named after the current time. It is
    // deleted afterwards whether or not the ping worked.
    File f = new File(this.mMobileContentTransferUtils.getStorageDir(), String.valueOf(System.currentTimeMillis()));
    try {
      this.remoteService.ping(i, f.getAbsolutePath());
      // When the ping throws, usedHttps keeps its earlier value, and that value is still reported
      // below.
      usedHttps = this.remoteService.isSecureMode();
      pingSuccess = true;

      this.mLog.debug(tag, "PING succeeded. HTTPS was used=%b", Boolean.valueOf(usedHttps));
    }
    catch (RemoteException e) {
      this.mLog.error(tag, "ERROR ping(%d)", e, new Object[] { Integer.valueOf(i) });
    }

    this.mDataCollectionWrapper.getDataCollection().getNpValues().putAdditionalValue("HTTPSAvailable", usedHttps ? "true" : "false");

    if (f.exists()) {
      f.delete();
    }

    return pingSuccess;
  }

  public final void uploadDataCollection()
  {
    Date date = new Date();
    // One Date serves as both the logged and the stored end date; the upload date is a second
    // reading just after.
    this.mLog.debug(getLogContext().toString(), "uploading data Collection. local end_date=%s", new Object[] { date });

    String osApiVersion = getString(R.string.bG);
    String applicationKey = getString(R.string.bJ);
    String applicationSecret = getString(R.string.bI);
    String serverUrl = getString(R.string.bH);

    this.mDataCollectionWrapper.getDataCollection().getApplication().setEndDate(date);
    this.mDataCollectionWrapper.getDataCollection().getApplication().setUploadDate(new Date());

    // Each call builds a new handler from the local and remote collections plus string-resource
    // settings, and uploads at once.
    DataCollectorHandler c = new DataCollectorHandler(this.mLog, "", osApiVersion, this.mDataCollectionWrapper.getDataCollection(), this.mDataCollectionWrapper.getRemoteCollection(), getApplicationContext(), applicationKey, serverUrl, applicationSecret, this.mInstrumentationManager, this.mUncaughtExceptionHelper);

    c.upload();
  }

  public final void setAdditionalValue(String key, String value) {
    // Ignored silently until the wrapper, its collection and its NP values all exist.
    if ((this.mDataCollectionWrapper == null) || (this.mDataCollectionWrapper.getDataCollection() == null) || (this.mDataCollectionWrapper.getDataCollection().getNpValues() == null)) {
      return;
    }
    this.mLog.debug(getLogContext().toString(), "setAdditionalValues key=%s, value=%s", new Object[] { key, value });
    this.mDataCollectionWrapper.getDataCollection().getNpValues().putAdditionalValue(key, value);
  }

  public final void updateContentTransferStats()
  {
    long dataSize = 0L;
    String messages = "messages.sync";
    // Needs mMobileContentTransfer to be non-null; only the selected categories are counted.
    ArrayList<ItemCategory> selectedCategories = this.mMobileContentTransferUtils.getSelectedCategories(this.mMobileContentTransfer.getCategories());
    for (ItemCategory category : selectedCategories)
    {
      for (Content content : this.mDataCollectionWrapper.getDataCollection().getContents().getContentList()) {
        // A content entry matches by key or by either form of display name. For example, key
        // "photos.sync" matches an entry named "photos.sync" or named with the photos display
        // string.
        if ((content.get("name").equals(category.getName())) || (content.get("name").equals(getCategoryDisplayName(category.getName(), false))) || (content.get("name").equals(getCategoryDisplayName(category.getName(), true)))) {
          this.mLog.i(tag, "setting values for category name: %s", new Object[] { content.get("name") });

          content.put("transferred_bytes", category.getCompletedBytes());
          content.put("transferred_items", category.getCompletedFiles());
          // Failed counts are totals minus completed. For example, 120 files with 100 completed
          // gives 20 failed items.
          content.put("failed_items", category.getTotalFiles() - category.getCompletedFiles());
          content.put("failed_bytes", category.getTotalBytes() - category.getCompletedBytes());
          // The payload counts completed bytes only, and only for categories that found a matching
          // content entry.
          dataSize += category.getCompletedBytes();
          this.mLog.i(tag, "Updated final content object %s", new Object[] { content.toString() });
          if (messages.equals(category.getName()))
            this.messagesTransferred = category.getCompletedFiles();
          // Only the first matching content entry of each category is updated.
          break;
        }
      }
    }
    this.mDataCollectionWrapper.getDataCollection().getFunctionalDuration().put("transferred_payload", dataSize);

    // The settings list is stored only when at least one key was appended.
    if ((this.settingKeys != null) && (this.settingKeys.length() > 0))
      this.mDataCollectionWrapper.getDataCollection().getNpValues().putAdditionalValue("settings", this.settingKeys.toString());
  }

  protected final void appendSettingKey(String key)
  {
    // Keys without "settings" are ignored. Each accepted key is followed by a comma, so the stored
    // list ends with one; key must not be null.
    if (key.contains("settings")) {
      this.settingKeys.append(key);
      this.settingKeys.append(",");
    }
  }

  public final void writeSpecialLog(String text)
  {
    // Writes nothing unless logging is enabled.
    if (!(this.mLog.isLoggingEnabled())) {
      return;
    }

    BufferedWriter out = null;

    File path = new File("sdcard/speciallog.txt");

    if (!(path.exists())) {
      try {
        path.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    try
    {
      // Append mode keeps earlier lines. Any IO failure is printed and the text is dropped.
      out = new BufferedWriter(new FileWriter(path, true));
      out.append(text);
      out.newLine();
      out.flush();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      // Closes the writer in finally so the file handle is released even after a failed write.
      if (out != null)
        try {
          out.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
    }
  }

  private String getCategoryDisplayName(String categoryKey, boolean nonTransferrable) {
    String categoryDisplayName = null;
    // categoryKey must not be null. nonTransferrable adds a suffix string only for message and
    // call-log keys; all other keys ignore it.
    if (isMessageCategory(categoryKey))
      categoryDisplayName = (nonTransferrable)

        ? new StringBuilder().append(getString(R.string.bY)).append(" ").append(getString(R.string.an)).toString()
        : getString(R.string.bY);
    else if ("contacts.sync".equals(categoryKey))
      categoryDisplayName = getString(R.string.bz);
    else if ("calllogs.sync".equals(categoryKey))
      categoryDisplayName = (nonTransferrable)

        ? new StringBuilder().append(getString(R.string.aG)).append(" ").append(getString(R.string.an)).toString()
        : getString(R.string.aG);
    else if ("photos.sync".equals(categoryKey))
      categoryDisplayName = getString(R.string.bR);
    else if ("videos.sync".equals(categoryKey))
      categoryDisplayName = getString(R.string.dL);
    else if ("music.sync".equals(categoryKey))
      categoryDisplayName = getString(R.string.ce);
    else if ("document.sync".equals(categoryKey))
      categoryDisplayName = getString(R.string.bM);
    else if ("contacts.sync.nonTransferrable".equals(categoryKey))
      categoryDisplayName = getString(R.string.bA);
    else if (categoryKey.equals("applications"))
      categoryDisplayName = getString(R.string.av);
    else if (categoryKey.equals("wallpapers"))
      categoryDisplayName = getString(R.string.dW);
    else if (categoryKey.equals("ringtones"))
      categoryDisplayName = getString(R.string.cP);
    else if (categoryKey.equals("bookmarks"))
      categoryDisplayName = getString(R.string.aF);
    else if (categoryKey.equals("userdictionary"))
      categoryDisplayName = getString(R.string.dK);
    else if (categoryKey.equals("wifi"))
      categoryDisplayName = getString(R.string.dZ);
    else if (categoryKey.equals("settings.sync"))
      categoryDisplayName = getString(R.string.di);
    else {
      // Unknown keys still yield a string, "INVALID_KEY " followed by the key, so a caller
      // comparing names simply finds no match.
      categoryDisplayName = "INVALID_KEY " + categoryKey;
    }

    return categoryDisplayName;
  }

  protected final int getCategoryIcon(String category) {
    int imageResourceId = 0;
    // Keys not listed, such as "applications", give 0, meaning no icon.
    if (isMessageCategory(category))
      imageResourceId = R.drawable.j;
    else if (("contacts.sync".equals(category)) || ("contacts.sync.nonTransferrable".equals(category)))
      imageResourceId = R.drawable.e;
    else if ("calllogs.sync".equals(category))
      imageResourceId = R.drawable.b;
    else if ("photos.sync".equals(category))
      imageResourceId = R.drawable.l;
    else if ("videos.sync".equals(category))
      imageResourceId = R.drawable.q;
    else if ("music.sync".equals(category))
      imageResourceId = R.drawable.k;
    else if ("document.sync".equals(category))
      imageResourceId = R.drawable.f;
    else if ("settings.sync".equals(category)) {
      imageResourceId = R.drawable.o;
    }
    return imageResourceId;
  }

  /**
   * The inventory's categories (its items and the given transferable categories) that an Android
   * phone takes and that hold items, a line each with its title and count (categories that share a
   * title, as the messages do, on one line).
   */
  protected final String getContentLines(List<TransferableCategory> categories) {
    // LinkedHashMap keeps titles in first-seen order, items before the given categories.
    Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
    for (Map.Entry<String, Item> item : this.mMobileContentTransfer.getItems().entrySet()) {
      addCount(counts, item.getKey(), item.getValue().getCount());
    }
    for (TransferableCategory category : categories) {
      addCount(counts, category.getName(), category.getCount());
    }
    StringBuilder text = new StringBuilder();
    for (Map.Entry<String, Integer> line : counts.entrySet()) {
      // Categories whose merged count is zero are left out of the text.
      if (line.getValue() > 0) {
        text.append(getString(R.string.cloud_content_line, line.getKey(), line.getValue()));
      }
    }
    return text.toString();
  }

  private void addCount(Map<String, Integer> counts, String category, int count) {
    // Counts are merged by title, not by key. For example, "sms.sync" with 3 and "mms.sync" with 2
    // share a title and give one line of 5.
    if (isCategoryAllowed(category, QRCode.Os.android)) {
      String title = getCategoryTitle(category, false);
      counts.put(title, counts.containsKey(title) ? counts.get(title) + count : count);
    }
  }

  protected final String getCategoryTitle(String category, boolean nonTransferrable) {
    String categoryTitle = null;
    // Three settings keys share one title. Unknown keys give "INVALID_KEY" without the key, unlike
    // getCategoryDisplayName.
    if (isMessageCategory(category))
      categoryTitle = nonTransferrable
        ? new StringBuilder().append(getString(R.string.bk)).append(" ").append(getString(R.string.bd)).toString()
        : getString(R.string.bk);
    else if ("contacts.sync".equals(category)) categoryTitle = getString(R.string.bg);
    else if ("calllogs.sync".equals(category))
      categoryTitle = nonTransferrable
        ? new StringBuilder().append(getString(R.string.bf)).append(" ").append(getString(R.string.bd)).toString()
        : getString(R.string.bf);
    else if ("photos.sync".equals(category)) categoryTitle = getString(R.string.bj);
    else if ("videos.sync".equals(category)) categoryTitle = getString(R.string.bo);
    else if ("music.sync".equals(category)) categoryTitle = getString(R.string.bl);
    else if ("document.sync".equals(category)) categoryTitle = getString(R.string.bi);
    else if ("contacts.sync.nonTransferrable".equals(category))
      categoryTitle = getString(R.string.bh);
    else if (("settings.sync".equals(category)) || ("settings_restore_failed".equals(category)) || ("custom_restore_settings".equals(category)))
      categoryTitle = getString(R.string.di);
    else if ("ringtone_settings".equals(category))
      categoryTitle = getString(R.string.cO);
    else if ("wallpaper_settings".equals(category))
      categoryTitle = getString(R.string.dV);
    else if ("sound_settings".equals(category))
      categoryTitle = getString(R.string.df);
    else if ("screen_settings".equals(category))
      categoryTitle = getString(R.string.cR);
    else if ("notification_settings".equals(category))
      categoryTitle = getString(R.string.cj);
    else if ("Ringer_mode".equals(category))
      categoryTitle = getString(R.string.cN);
    else if ("media_volume".equals(category))
      categoryTitle = getString(R.string.bX);
    else if ("notification_volume".equals(category))
      categoryTitle = getString(R.string.ck);
    else if ("ring_volume".equals(category))
      categoryTitle = getString(R.string.cM);
    else if ("system_volume".equals(category))
      categoryTitle = getString(R.string.dj);
    else if ("voice_call_volume".equals(category))
      categoryTitle = getString(R.string.dM);
    else if ("alarm_volume".equals(category))
      categoryTitle = getString(R.string.am);
    else if ("sound_profile_on".equals(category))
      categoryTitle = getString(R.string.dd);
    else if ("sound_profile_mute".equals(category))
      categoryTitle = getString(R.string.dc);
    else if ("sound_profile_vibrate".equals(category))
      categoryTitle = getString(R.string.de);
    else {
      categoryTitle = "INVALID_KEY";
    }
    return categoryTitle;
  }

  public final void showErrorDialog(int errorTitleRes, int errorMessageRes, String input)
  {
    // Nothing is shown in OTG mode.
    if (!(isOtgModeActive())) {
      String title = getString(errorTitleRes);
      // When input is given it fills the message's format argument; otherwise the plain string is
      // used.
      String message = (input != null)
        ? getString(errorMessageRes, new Object[] { input })
        : getString(errorMessageRes);

      // The single button's listener does nothing.
      DialogDetails dialogDetails1 = new DialogDetails(this, DialogDetails.MessageType.WARNING, title, message, getString(R.string.ee), new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int id)
        {
        }
      });
      this.alertDialog = DialogFactory.createDialog(dialogDetails1);

      this.alertDialog.setOwnerActivity(this);
      this.alertDialog.show();
    }
  }

  /**
   * Blocks the caller until the background fetch ends, because the thread is joined right away and
   * an interruption is ignored. Credentials (the key), scheduling and the device ID (the source
   * phone's name) are sent only for non-empty arguments and a bound service. Any outer
   * failure records error 202 and returns an
   * empty SourceInfo instead of null.
   */
  public final SourceInfo downloadSourceInfo(String clientID, int pinCode, String transferToken, String clientType, String companyName)
  {
    SourceInfo info;
    try
    {
      this.mLog.debug(tag, "downloadSourceInfo: ip=%s, port=%d", new Object[] { clientID, Integer.valueOf(pinCode) });

      // Writes the address and port to the special log when logging is on.
      writeSpecialLog("downloadSourceInfo: ip=" + clientID + " port=" + pinCode);

      if (this.remoteService != null)
      {
        if (!(TextUtils.isEmpty(clientType))) {
          // The clientType value is set as the encryption key before prepareTransfer runs.
          this.remoteService.setEncryptionKey(clientType);
        }
        if (!(TextUtils.isEmpty(clientID))) {
          // Prepares a "p2p" transfer to clientID on port pinCode, with a resource flag as the
          // last argument.
          this.remoteService.prepareTransfer("p2p", clientID, pinCode, getResources().getBoolean(R.bool.v));
        }

      }

      if ((transferToken != null) && (transferToken.length() > 0)) {
        if (this.remoteService != null) {
          // transferToken is what becomes the peer device name.
          this.remoteService.setPeerDeviceName(transferToken);
        }
      }
      Thread thread = new Thread(new Runnable()
      {
        public void run()
        {
          try {
            // Reset to an empty object first, so a failed or empty fetch returns an empty result
            // rather than the earlier one.
            ContentTransferBaseActivity.this.sourceInfo = new SourceInfo();
            try {
              if (ContentTransferBaseActivity.this.remoteService != null) {
                ContentTransferBaseActivity.this.mLog.debug(ContentTransferBaseActivity.tag, "downloadSourceInfo: SOURCE-INFO-DATA: (retrieving)");

                // A null or empty answer keeps the empty SourceInfo.
                String siJSONString = ContentTransferBaseActivity.this.remoteService.getSourceInfoJSONString(2000);
                if ((siJSONString != null) && (!(siJSONString.isEmpty()))) {
                  ContentTransferBaseActivity.this.mLog.debug(ContentTransferBaseActivity.tag, "downloadSourceInfo: SOURCE-INFO-DATA: " + siJSONString);
                  ContentTransferBaseActivity.this.writeSpecialLog("downloadSourceInfo: SOURCE-INFO-DATA=" + siJSONString);

                  JSONObject json = new JSONObject(siJSONString);
                  ContentTransferBaseActivity.this.sourceInfo = new SourceInfo(json);
                } else {
                  ContentTransferBaseActivity.this.mLog.debug(ContentTransferBaseActivity.tag, "downloadSourceInfo: SOURCE-INFO-DATA: siJSONString is empty or null!: ");
                  ContentTransferBaseActivity.this.writeSpecialLog("downloadSourceInfo: SOURCE-INFO-DATA: siJSONString is empty or null");
                }
              }
            }
            catch (Exception ex)
            {
              ContentTransferBaseActivity.this.mLog.error(ContentTransferBaseActivity.tag, "ERROR (exception1), downloadSourceInfo()", ex, new Object[0]);
              ex.printStackTrace();
            }
          } catch (Exception ex) {
            ContentTransferBaseActivity.this.mLog.debug(ContentTransferBaseActivity.tag, "downloadSourceInfo: SOURCE-INFO-DATA: siJSONString is empty or null!: ");
            ex.printStackTrace();
          }
        }
      });
      // Priority 10 is Thread.MAX_PRIORITY.
      thread.setPriority(10);
      thread.start();
      try {
        thread.join();
      } catch (InterruptedException localInterruptedException1) {
      }
      // A source without a compatibility version is treated as version 14.3.0.0.
      if ((this.sourceInfo != null) && (this.sourceInfo.getCompatibilityVersion().length() == 0)) {
        this.sourceInfo.setCompatibilityVersion("14.3.0.0");
      }
      info = this.sourceInfo;
    } catch (Exception ex) {
      this.mDataCollectionWrapper.getDataCollection().getErrors().addError(202);
      this.mLog.error(tag, "ERROR (exception2), downloadSourceInfo()", ex, new Object[0]);
      ex.printStackTrace();
      info = new SourceInfo();
    }
    return info;
  }

  /**
   * Hook for subclasses; it does nothing here.
   */
  protected void onTransferReady() {
  }

  public final void setActionBarTitleRes(int aResId) {
    if (getSupportActionBar() != null) {
      // Looks up the title view inside the custom action-bar layout. When the view is missing, the
      // call does nothing.
      TextView title = (TextView)getWindow().getDecorView().findViewById(R.id.s);
      if (title != null)
        title.setText(aResId);
    }
  }

  public final void setActionBarTitleText(CharSequence aTitleText)
  {
    if (getSupportActionBar() != null) {
      TextView title = (TextView)getWindow().getDecorView().findViewById(R.id.s);
      if (title != null)
        title.setText(aTitleText);
    }
  }

  protected final void checkWifiStatus()
  {
    // Acts only when Wi-Fi is connected and the last SSID equals, ignoring case, the hotspot name
    // from resources.
    if ((this.mWifiStatusProvider != null) && (this.mWifiStatusProvider.isWifiConnected())) {
      String wifiHotSpot = getResources().getString(R.string.aD);
      String ip = getResources().getString(R.string.cn);

      int connectedTo = 0;

      if ((ip != null) && (!(this.mWifiStatusProvider.getLastSsid().isEmpty())) && (this.mWifiStatusProvider.getLastSsid().equalsIgnoreCase(wifiHotSpot)))
      {
        // The provider's status for the IP string resource selects the case below.
        connectedTo = this.mWifiStatusProvider.getPreferredNetworkStatus(ip);
        String message = null;
        String title = null;

        switch (connectedTo) {
        // Status 1 shows a warning. Its second button opens the system Wi-Fi settings; the first
        // does nothing.
        case 1:
          title = getString(R.string.eH, new Object[] { ip });
          message = getResources().getString(R.string.eI);
          DialogDetails dialogDetails = new DialogDetails(this, DialogDetails.MessageType.WARNING, title, message, getString(R.string.cC), new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int id)
            {
            }
          }
          , getString(R.string.eS),  null);

          dialogDetails.setNegativeListener(new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int item)
            {
              try {
                Intent startIntent = new Intent("android.settings.WIFI_SETTINGS");
                ContentTransferBaseActivity.this.startActivity(startIntent);
              } catch (Exception ex) {
                System.out.println("Exception while openign WIFI Settings screen ::::");
                ex.printStackTrace();
              }
            }
          });
          this.alertDialog = DialogFactory.createDialog(dialogDetails);

          this.alertDialog.setOwnerActivity(this);
          this.alertDialog.show();
          break;
        case 2:
          getString(R.string.ew);
          break;
        case 3:
          message = getResources().getString(R.string.ed, new Object[] { ip });
        }
      }
    }
  }

  public final ArrayList<MctSelection> filterCategoriesForOs(ArrayList<MctSelection> mctSelections, QRCode.Os os) {
    ArrayList<MctSelection> filteredCategories = new ArrayList<MctSelection>();

    // A null input gives an empty list; the order of the kept entries is preserved.
    if (mctSelections != null) {
      for (MctSelection selection : mctSelections) {
        if (isCategoryAllowed(selection.getKey(), os)) {
          filteredCategories.add(selection);
        }
      }
    }

    return filteredCategories;
  }

  public final boolean isCategoryAllowed(String category, QRCode.Os os) {
    boolean isCategoryAllowed = true;

    // A null key counts as allowed.
    if (category == null) {
      return ((isCategoryAllowed) ? true : false);
    }

    // When isBlackBerry is true, messages, settings and call logs are refused whatever the target
    // OS.
    if (isBlackBerry()) {
      this.mLog.debug(tag, "RIM target, filter category == %s", new Object[] { category });
      if ((isMessageCategory(category)) || ("settings.sync".equals(category)) || ("calllogs.sync".equals(category)))
      {
        return false;
      }

    }

    // A null OS allows every key that reached this point, and so does any OS value with no case
    // below.
    if (os != null) {
      switch (os) {
      // The Android target takes contacts, messages, call logs, photos, videos, music and
      // documents. It takes settings only when the R.bool.g resource is on and isBlackBerry is
      // false. For example, "wifi" is refused.
      case android:
        if (!("contacts.sync.nonTransferrable".equals(category))
          && !("contacts.sync".equals(category))
          && !(isMessageCategory(category))
          && !("calllogs.sync".equals(category))
          && !("photos.sync".equals(category))
          && !("videos.sync".equals(category))
          && !("music.sync".equals(category))
          && !("document.sync".equals(category))
          && !((getResources().getBoolean(R.bool.g)) && (!(isBlackBerry())) && ("settings.sync".equals(category))))
        {
          isCategoryAllowed = false;
        }
        break;
      // The iOS target takes only the two contacts keys, photos and videos.
      case ios:
        if (!("contacts.sync.nonTransferrable".equals(category))
          && !("contacts.sync".equals(category))
          && !("photos.sync".equals(category))
          && !("videos.sync".equals(category)))
        {
          isCategoryAllowed = false;
        }
        break;
      // The Windows and BlackBerry targets take the iOS set plus music and documents.
      case windows:
      case blackberry:
        if (!("contacts.sync.nonTransferrable".equals(category))
          && !("contacts.sync".equals(category))
          && !("photos.sync".equals(category))
          && !("videos.sync".equals(category))
          && !("music.sync".equals(category))
          && !("document.sync".equals(category)))
        {
          isCategoryAllowed = false;
        }
        break;
      }
    }
    return ((isCategoryAllowed) ? true : false);
  }

  protected static boolean isMessageCategory(String category)
  {
    // Exact, case-sensitive match on four keys; a null category throws NullPointerException.
    return ((category.equals("messages.sync")) || (category.equals("sms.sync")) || (category.equals("mms.sync")) || (category.equals("mms.sync.attachments")));
  }

  public final boolean isTransferableCategory(String category)
  {
    // Contacts and call logs are matched ignoring case, but messages only exactly. Null gives
    // false; for example, "photos.sync" gives true.
    return ((category != null) && (!(category.equalsIgnoreCase("contacts.sync"))) && (!(category.equalsIgnoreCase("contacts.sync.nonTransferrable"))) && (!(isMessageCategory(category))) && (!(category.equalsIgnoreCase("calllogs.sync"))));
  }

  /**
   * True on a user of this phone that may not use SMS (a restricted profile): messages, call logs
   * and settings are then left out of the transfer.
   */
  protected final boolean isRestrictedSource()
  {
    android.os.UserManager userManager = (android.os.UserManager) getSystemService(USER_SERVICE);
    // Gives false when no UserManager is available.
    return (userManager != null) && userManager.hasUserRestriction(android.os.UserManager.DISALLOW_SMS);
  }

  protected final void showRemindNotification()
  {
    try {
      getApplicationContext();
      Bundle bundle = new Bundle();
      // A fixed id, so a later reminder replaces an earlier one. The same id also goes into the
      // intent extras under remind_me_notification.
      int notificationId = 1234;
      bundle.putInt("remind_me_notification", notificationId);

      Intent myIntent = new Intent(this, ATTSplashStartupActivity.class);
      myIntent.putExtras(bundle);

      // The request code comes from the current time, so each reminder gets its own PendingIntent;
      // the flags are 0.
      PendingIntent resultPendingIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), myIntent, 0);

      Bitmap bitmapImage = BitmapFactory.decodeResource(getResources(), R.drawable.i);

      NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
        .setContentTitle(getResources().getString(R.string.d))
        .setContentText(getResources().getString(R.string.dG))
        .setContentIntent(resultPendingIntent);

      builder.setSmallIcon(17301659);
      builder.setLargeIcon(bitmapImage);

      NotificationManager notificationManager = (NotificationManager)getSystemService("notification");

      notificationManager.notify(notificationId, builder.build());
    } catch (Exception e) {
      // Any failure building or posting the notification is only logged.
      this.mLog.debug(tag, "Exception in Notification : " + e.getMessage());
      e.printStackTrace();
    }
  }
}
