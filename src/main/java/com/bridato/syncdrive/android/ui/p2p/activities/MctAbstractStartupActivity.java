/*
 * Runs the first steps of a device-to-device content transfer: it gets Wi-Fi ready, picks a
 * router, checks whether the device may take part, and then opens either the QR-generator screen
 * (sending side) or the QR-scanning or Wi-Fi options screen (receiving side). Sending goes through
 * startSending, a background content scan and then launchServerQrScreen. Receiving goes through
 * checkDeviceAllowedScope, an optional number-entry screen, a background scope check and then
 * launchClientPairingScreen. When Wi-Fi is off, enableWifiAndWait hands control to the nested
 * receivers, which come back into startClientPairing, connectFromScanResults or handleScanResults
 * once Wi-Fi is enabled or scan results arrive. Shared state includes manualMdn, the "manual_mdn"
 * and "Reenter_trc_manual_mdn" preferences, and the receiver fields.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.DataCollectorHandler;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.model.util.SsidGetter;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiDirectUtils;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.android.ui.widgets.TransparentProgressDialog;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.mct.android.ui.MctLauncherWrapper;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.net.wifi.AccessPoint;
import com.minonia.mct.sdk.net.wifi.AutoConnectionHandler;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.ExtractionProgress;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.RestoreDetails;
import com.minonia.scope.ResourceManager;
import com.minonia.scope.ScopeHelper;
import com.minonia.storage.preferences.PreferencesEndPoint;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Base class for QR code entry activities
 *
 */
public abstract class MctAbstractStartupActivity extends ContentTransferBaseActivity  implements Constants, ScopeHelper.OnScopeValidationCheckTaskCompleted {

	/**
	 * Read from resources in initStartup. When true, a router is picked from Wi-Fi scan results,
	 * and the startup progress dialog is shown in checkStartupState.
	 */
	protected boolean wifiScanEnabled; 
	@Inject
	SyncDrive mSyncDrive;
	/**
	 * Registered by enableWifiAndWait and unregistered by itself once Wi-Fi reports enabled, or in
	 * onDestroy.
	 */
	WifiStateChangedReceiver wifiStateReceiver;
	/**
	 * Created by WifiStateChangedReceiver when no scan results are cached yet. It is one-shot and
	 * unregisters itself on its first broadcast.
	 */
	WifiScanReceiver wifiScanReceiver;
	/**
	 * Read from resources in initStartup. When true, Wi-Fi is turned on if needed and the flow
	 * goes on without a connected router.
	 */
	protected boolean otgFlowEnabled;
	/**
	 * Built in initStartup. It receives extraction-progress messages posted by progressReceiver
	 * and handles them on the thread that created it.
	 */
	Handler handler;
	@Inject
	AutoConnectionHandler mAutoConnectionHandler;
	@Inject
	protected DataCollectionWrapper mDataCollectionWrapper;
	/**
	 * Wall-clock milliseconds stamped by ContentScanTask around the scan; the end time is used
	 * only for the finish log.
	 */
	long contentScanStartTime = 0;
	long contentScanEndTime = 0;
	@Inject DebugProperties mDebugProperties;
	/**
	 * Guards startSending against starting a second content scan while one runs.
	 * ContentScanTask.onPostExecute clears it.
	 */
	AtomicBoolean scanInProgress = new AtomicBoolean(false);
	
    @Inject
    protected InstrumentationManager mInstrumentationManager;
    
	@Inject
    protected SpanTokensHelper mSpanTokensHelper;
	
	@Inject
	RoutersList mRoutersList;
	@Inject
	DialogFactory mDialogFactory;
	  
	/**
	 * MDN used by the scope check. It is filled from the entry screen's result, the phone's line
	 * number or the "manual_mdn" preference, in that order of preference inside
	 * checkDeviceAllowedScope.
	 */
	protected String manualMdn = null;
	/**
	 * Created lazily on the first onResume and reused afterwards. It is registered while the
	 * activity is resumed and unregistered in onPause.
	 */
	private BroadcastReceiver progressReceiver;
	/**
	 * Non-cancelable spinner shown by checkStartupState while scanning is enabled, and dismissed
	 * by fallbackPairing, enableWifiAndWait's error path or onDestroy.
	 */
	private TransparentProgressDialog startupDialog;
	/**
	 * Set when the number-entry screen returns OK. startClientPairing uses it to drop the stored
	 * manual MDN when it has to stop for lack of Wi-Fi.
	 */
	private boolean manualMdnEntered = false;
	/**
	 * True only while connectPreferredNetwork runs connectToScanResult, so that call skips its own
	 * fallbackPairing step.
	 */
	private boolean preferredNetworkConnecting = false;
	/**
	 * At most one instance is registered at a time, on the application context;
	 * unregisterNetworkStateReceiver drops the previous one before a new one is made.
	 */
	private NetworkStateChangeReceiver networkStateReceiver;
	
	@Inject
	WifiStatusProvider mWifiStatusProvider;
	
	@Inject
	UncaughtExceptionHelper mUncaughtExceptionHelper;
	
	@Inject
    protected PreferencesEndPoint mPreferencesEndPoint;
		
    /**
     * initStartup runs here as well as in initActivity, so every entry point reloads the flags and
     * rebuilds the handler.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initStartup();
	}

	/**
	 * Dialogs shown before recreation are restored through the shared dialog factory only when the
	 * base class reports one was showing.
	 */
	@Override
	protected final void initActivity(Bundle savedInstanceState, boolean isDialogShown) {
		super.initActivity(savedInstanceState, isDialogShown);
		initStartup();
		if (isDialogShown) {
			restoreDialogs(mDialogFactory, true);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Stop the launcher service when back is pressed
		launcherWrapper = MctLauncherWrapper.getInstance(getApplicationContext());
		// Tells the launcher service to stop, then sends the local transfer_complete broadcast so
		// that in-process listeners can close their transfer screens.
		MctLauncherWrapper.sendCommandBroadcast();
		mLog.debug(tag, "Stopping the launcher Service");
		Intent broadcastIntent = new Intent("com.minonia.mct.android.ui.transfer_complete");
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Loads the two feature flags, restarts sync, marks the application as running and builds the
	 * progress handler. startup methods below depend on these flags, so this must run before them.
	 */
	private void initStartup() {
		Resources resources = getResources();
		wifiScanEnabled = resources.getBoolean(R.bool.mct_wifi_scan_enabled);
		otgFlowEnabled = resources.getBoolean(R.bool.mct_otg_flow_enabled);

		mSyncDrive.restartSync();
		mApiConfigManager.setApplicationState(ApplicationState.RUNNING);

		handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				boolean handled = false;
				
				// Only what 1234, posted by progressReceiver, is handled. Other codes return false
				// and pass on to the Handler's default handling.
				switch(msg.what) {
				case 1234:
					ExtractionProgress progress = (ExtractionProgress)msg.getData().getSerializable("progress");
					
					// A missing or finished progress value ends extraction: the spinner closes and
					// the sender's QR screen opens. Any other value updates the progress text.
					if(progress == null || progress.isComplete()) { 
						dismissProgressDialog();
						launchServerQrScreen();
					} else {
						reportExtractionProgress(progress);
					}
					
					handled = true;
					break;
				}
				
				return handled;
			}
		});
	
		applyDataCollectionInfo();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Building the receiver once keeps the same instance for the register/unregister pairing
		// across resume and pause cycles.
		if (progressReceiver == null) {
			progressReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(final Context context, final Intent intent) {
					// The broadcast's serializable "progress" extra is copied into a message so
					// that it is handled through the handler instead of inside onReceive.
					Message msg = handler.obtainMessage(1234);
					Bundle data = new Bundle();
					data.putSerializable("progress",  intent.getSerializableExtra("progress"));
					
					msg.setData(data);
					handler.sendMessage(msg);
				}
			};
		}
		registerReceiver(progressReceiver, new IntentFilter("com.minonia.p2p.ACTION_EXTRACTION_PROGRESS"));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(progressReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgressDialog();
		dismissStartupDialog();
        unregisterReceiver(wifiStateReceiver);
        unregisterReceiver(wifiScanReceiver);
        unregisterNetworkStateReceiver();
	}
	
	   /**
     * wrapper method to safely unregister broadcast receivers
     */
	@Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
		// Null receivers are ignored, and failures such as unregistering twice are logged instead
		// of thrown. onDestroy and the nested receivers depend on this when they clean up.
		if(receiver != null) {
	        try {
	            super.unregisterReceiver(receiver);
	        } catch (Exception e) {
	        	mLog.debug(tag, "unregisterReceiver", e);
	        }
		}
    }

	/** A transfer may start: its permissions are held, or the app asks for none. */
	protected final boolean isStartAllowed() {
		return !mApiConfigManager.isPermissionsRequired()
				|| mPermissionManager.isPermissionGranted(this, PermissionConstant.CONTENT_TRANSFER_PERMISSIONS);
	}

	/** Send: scans this phone's content (ContentScanTask), which then opens the QR screen. */
	public final void startSending() {
		// The Wi-Fi check runs first, so a refused device never sets scanInProgress. compareAndSet
		// then lets only one of several quick taps begin a new session and scan.
		if (checkWifiAllowed() && scanInProgress.compareAndSet(false, true)) {
			startTransferSession();
			new ContentScanTask(this).execute();
		}
	}

	/** Receive: the scope check, then the pairing screen. Subclasses choose other ways first. */
	protected void startContentTransfer() {
		checkDeviceAllowedScope();
	}

	/**
	 * Chooses the sender's first step from the flags. With scanning on, a router is sought from
	 * scan results. With the OTG flow on, Wi-Fi only needs to be enabled. Otherwise an existing
	 * Wi-Fi connection is required, or an error dialog is shown.
	 */
	public final void checkStartupState() {
		if (wifiScanEnabled) {
			startupDialog = new TransparentProgressDialog(this);
			startupDialog.setCancelable(false);
			startupDialog.show();
			
			if (!mWifiStatusProvider.isWifiEnabled()) {
				mLog.debug(tag, "Wifi is disconnected. So enabling Wifi");
				// Enabling Wi-Fi is asynchronous, so launchServerQrScreen below runs right away,
				// while WifiStateChangedReceiver later continues with the scan results.
				enableWifiAndWait("server.screen");
				launchServerQrScreen();
			} else {
				handleScanResults("server.screen");
			}
		} else if (otgFlowEnabled) {
			if (!mWifiStatusProvider.isWifiEnabled()) {
				enableWifiAndWait("server.screen");
			}
			launchServerQrScreen();
		} else if (mWifiStatusProvider.isWifiConnected()) {
			launchServerQrScreen();
		} else {
			String appName = (String) this.getApplicationInfo()
					.loadLabel(getPackageManager());
			showErrorDialog(R.string.mct_wifi_dialog_title, R.string.mct_wifi_required_message, appName);
		}
	}

	/**
	 * Falls back to direct pairing when the scan list is null or empty, or when scanning is
	 * disabled.
	 */
	private void handleScanResults(String dest) {
		List<ScanResult> scanResults = mWifiManager.getScanResults();
		if (scanResults != null && scanResults.size() > 0 && wifiScanEnabled) {
			connectFromScanResults(scanResults, dest);
		} else {
			mLog.debug(tag, "No Scan results. Launching pairing for %s", dest);
			fallbackPairing(dest);
		}
	}

    /**
     * A debug property can override the network-validation resource flag. If Wi-Fi is off,
     * WifiStateChangedReceiver later resumes through startClientPairing(false), which skips
     * validation.
     */
    protected void launchClientPairingScreen() {
    	boolean isNetworkValidationEnabledInResources = getResources().getBoolean(R.bool.mct_network_validation_enabled);
    	boolean isNetworkValidationEnabled = mDebugProperties.getBoolean("enable.mct.network.validation", isNetworkValidationEnabledInResources);
    	mLog.debug(getLogContext().toString(), "launchClientPairingScreen: isNetworkValidationEnabledInResources=%b, isNetworkValidationEnabled=%b", isNetworkValidationEnabledInResources, isNetworkValidationEnabled);
    	
		if (mWifiStatusProvider.isWifiEnabled()) {
			startClientPairing(isNetworkValidationEnabled);			
		} else {
			enableWifiAndWait("client.screen");
		}
    }
    
    
    
    /**
     * Switches to the configured preferred network when it is enabled, Wi-Fi is on, the device is
     * not already on that SSID, and the network is among the saved configurations. It returns true
     * only when a usable scan result was found and a connection was started.
     */
    private boolean connectPreferredNetwork(String dest){
    	Resources resources = getResources();
    	boolean isPreferredNetworkEnabled = resources.getBoolean(R.bool.mct_preferred_network_enabled);
    	String preferredNetworkSSID = resources.getString(R.string.mct_preferred_network_ssid);
    	if (isPreferredNetworkEnabled && mWifiManager.isWifiEnabled() ) {
    		String connectedSSID = SsidGetter.getInstance().getSsid(
					getApplicationContext(), mLog);
    		// A null connected SSID counts as not connected to the preferred network, so the
    		// switch goes ahead.
    		if (preferredNetworkSSID != null &&  (connectedSSID==null || !preferredNetworkSSID.contentEquals(connectedSSID))){
    			AccessPoint preferredAccessPoint = findConfiguredAccessPoint(preferredNetworkSSID);
    			if (preferredAccessPoint != null){
    				// This picks the first preferred or whitelisted entry from the current scan,
    				// which may be a whitelisted router that comes before the preferred one in the
    				// list.
    				ScanResult usableResult = findUsableScanResult(mWifiManager.getScanResults());
    	        	
    				if (usableResult != null){
    	        		// The flag is set only around this call, which makes connectToScanResult
    	        		// skip fallbackPairing; the caller then continues with its own screen
    	        		// launch.
    	        		preferredNetworkConnecting = true;
    	        		connectToScanResult(dest, usableResult);
    	        		preferredNetworkConnecting = false;
    	        		return true;
    	        	} 
    			} else {
    				mLog.debug(getLogContext().toString(), "Preferred network %s is not configured", preferredNetworkSSID);
    			}
    		} else {
    			mLog.debug(getLogContext().toString(), "Preferred network is null or already connected");
    		}
    		
    		
    	} else if(isPreferredNetworkEnabled){
    		mLog.debug(getLogContext().toString(), "Wifi is disabled, not connecting to preferred network.");
    	}
    	return false;

    }
    
    /**
     * Decides what the receiving device opens: the number-entry screen when validation fails, an
     * error or Wi-Fi enabling when there is no usable Wi-Fi, the QR scanner when a suitable router
     * is in use, and otherwise the Wi-Fi options screen.
     */
    private void startClientPairing(boolean isNetworkValidationEnabled){
    	// to check as per scope device can enter data service or not.
        if ( isNetworkValidationEnabled ) {
        	// The phone's line number, reduced to digits, is preferred. The stored "manual_mdn"
        	// preference is used only when that comes back empty.
        	String getLine1NumberMdn = stripNonDigits(mTelephonyManager.getLine1Number());
        	String manualMdn = mPreferencesEndPoint.getString("manual_mdn");
        	
			if(TextUtils.isEmpty(getLine1NumberMdn)) {
        		getLine1NumberMdn = manualMdn;
			}

        	// An empty number fails validation without calling isValidNetwork.
        	boolean isValidNetwork = !TextUtils.isEmpty(getLine1NumberMdn) && isValidNetwork(getLine1NumberMdn);
        	if( !isValidNetwork ) {
        		// After the entry screen returns OK, onActivityResult runs
        		// checkDeviceAllowedScope, which leads back here through the scope check.
        		launchMdnEntry();
				mPreferencesEndPoint.putBoolean("Reenter_trc_manual_mdn", false);
				return;
        	}
        }
        // Both values of this flag open the same scanning activity in the branches below.
        boolean isWifiDirect = getResources().getBoolean(R.bool.mct_wifi_direct_screens);
       
		// The connection state is captured before connectPreferredNetwork runs, so a switch it
		// starts does not change the decisions below.
		boolean isConnected = mWifiStatusProvider.isWifiConnected();
		// Checking whether we have a preferred network to connect.
		connectPreferredNetwork("client.screen");
		
        // QR scanning requires at least API level 9; older devices go straight to the Wi-Fi
        // options screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            String ssid = SsidGetter.getInstance().getSsid(
                    getApplicationContext(), mLog);
            
            if (getResources().getBoolean(R.bool.mct_qr_scanning_enabled)) {
            	if(getResources().getBoolean(R.bool.mct_skip_wifi_if_whitelist)) {	                
                	// The Wi-Fi page is skipped only when Wi-Fi is connected to a named SSID that
                	// is whitelisted or not blacklisted. Any other state takes this first branch.
                	if (!isConnected || TextUtils.isEmpty(ssid) || (!isWhitelistedRouter(ssid) && isBlacklisted(ssid))) {
	                	// Find SSID if its valid and can be auto-connected instead of blacklist router SSID.
	                	if (wifiScanEnabled && isConnected && !TextUtils.isEmpty(ssid) && isBlacklisted(ssid)) {
	                		// A blacklisted router is swapped for its saved configuration when one
	                		// exists; the result passed on may be null.
	                		final AccessPoint ap = findConfiguredAccessPoint(ssid);
	                		setAccessPoint(ap);
	                	}
	
	                	// Without scanning, OTG or a connection, the flow cannot continue. A
	                	// manually entered MDN is removed so that it is asked for again next time.
	                	if (!wifiScanEnabled && !otgFlowEnabled && !isConnected) {
	                		dismissProgressDialog();
	                		if (manualMdnEntered) {
	                			manualMdnEntered = false;
	                			// delete manual mdn setting
	                			mPreferencesEndPoint.remove("manual_mdn");
	                		}	
	                		String appName = (String) this.getApplicationInfo()
	                				.loadLabel(getPackageManager());
	                		showErrorDialog(R.string.mct_wifi_dialog_title, R.string.mct_wifi_required_message, appName);
	
	                		return;            	
	                	} else if (!mWifiStatusProvider.isWifiEnabled()) {
	                		// WifiStateChangedReceiver picks the flow up again through
	                		// startClientPairing(false) once Wi-Fi is enabled.
	                		enableWifiAndWait("client.screen");
	                		return;
	                	} else {
	                		// The SSID is saved before the scanner opens so that later screens can
	                		// read it.
	                		WifiDirectUtils.saveSsid(ssid);
	                		mLog.debug(getLogContext().toString(),
	                				"Launching QR scanning");
	                		// Both arms launch MCTQRCodeScanning.
	                		if (isWifiDirect) {
	                			launchActivity(MCTQRCodeScanning.class);
	                		} else {
	                			launchActivity(MCTQRCodeScanning.class);
	                		}
	                	}
                	} else {
	                	// connected to a whitelisted or non-blacklisted router,
	                	// skip WiFi page
	                	if (!mWifiStatusProvider.isWifiEnabled()) {
	                		// Nothing else happens here. WifiStateChangedReceiver continues the
	                		// flow after Wi-Fi comes up.
	                		enableWifiAndWait("client.screen");
	                	} else {
	                		WifiDirectUtils.saveSsid(ssid);
	                		mLog.debug(getLogContext().toString(), "Launching qr scanning");
	                		if (isWifiDirect) {
	                			launchActivity(MCTQRCodeScanning.class);
	                		} else {
	                			launchActivity(MCTQRCodeScanning.class);
	                		}
	                	}
                	}
            	} else {
            		// display Wi-Fi page
            		mLog.debug(getLogContext().toString(),
            				"mct_skip_wifi_if_whitelist == false, client wifi");
            		// With this flag off, the receiver always goes through the Wi-Fi options
            		// screen, even when it is already connected.
            		launchWifiOptionsForClient();
            	}            
            } else {
            	mLog.debug(getLogContext().toString(),
            			"QR scanning is disabled, client wifi");
            	launchWifiOptionsForClient();
            }
		} else {
            mLog.debug(getLogContext().toString(),
                    "API level is too low, cannot launch QR scanner, client wifi");
            launchWifiOptionsForClient();
		}
	}
    

	/**
	 * The result arrives in onActivityResult under request code 15630.
	 */
	private void launchMdnEntry() {
		Intent intent = createIntent(MctMdnEntryActivity.class);
		startActivityForResult(intent, 15630);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 15630:
			// Only RESULT_OK continues the flow. A cancelled entry leaves the activity where it
			// was.
			if (resultCode==Activity.RESULT_OK) {
				manualMdnEntered = true;
				if (null != data) {
					manualMdn = data.getStringExtra("manual_mdn");
					mLog.debug(getLogContext().toString(),
							"Manual mdn:" + manualMdn);
				} else {
					mLog.debug(getLogContext().toString(), "Manual mdn null");
				}
				// Runs the scope check again with the new number. When the intent has no data,
				// manualMdn keeps its previous value.
				checkDeviceAllowedScope();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	
	/**
	 * Used when no router was picked, or after a connection attempt has started. It closes the
	 * startup spinner and opens the screen named by dest; any other dest value does nothing.
	 */
	private void fallbackPairing(final String dest) {
		dismissStartupDialog();
		mLog.debug(tag, "no scan result...pairing %s", dest);		
		if ("server.screen".equals(dest)) {
			launchServerQrScreen();
		} else if ("client.screen".equals(dest)) {
			launchClientPairingScreen();
		}
	}

	/**
	 * Opens the sending device's next screen. It may first start a switch to the preferred
	 * network, then shows either the QR generator or the Wi-Fi options screen, depending on the
	 * current SSID and the resource flags.
	 */
	protected final void launchServerQrScreen() {
		boolean isWifiDirect = getResources().getBoolean(R.bool.mct_wifi_direct_screens);
		connectPreferredNetwork("server.screen");
		// Without the skip flag, the sender always sees the Wi-Fi options screen.
		if (getResources().getBoolean(R.bool.mct_skip_wifi_if_whitelist)) {
			String ssid = SsidGetter.getInstance().getSsid(
					getApplicationContext(), mLog);
			boolean isWifiFeatureEnabled = getResources().getBoolean(R.bool.wifi_direct_feature_enable);
			mLog.debug(getLogContext().toString(),
					"wifi_direct_feature_enable == %b", isWifiFeatureEnabled);
			// Enabling the Wi-Fi Direct feature bypasses the router checks. Otherwise an empty,
			// non-whitelisted or blacklisted SSID leads to the Wi-Fi-page branch.
			if ((!isWifiFeatureEnabled) && (TextUtils.isEmpty(ssid)
							|| !isWhitelistedRouter(ssid) || isBlacklisted(ssid))) {
				// Check whether its an blacklisted SSID.
				if (wifiScanEnabled
						&& !TextUtils.isEmpty(ssid) && isBlacklisted(ssid)) {
					final AccessPoint ap = findConfiguredAccessPoint(ssid);
					setAccessPoint(ap);
				}
																			
				// not connected,
				// display Wi-Fi page
				if (mWifiStatusProvider.isWifiConnected()) {
                    WifiDirectUtils.saveSsid(ssid);
					if (isWifiDirect) {
						launchActivity(QRCodeGeneratorWifiDirect.class);
					} else {
						launchActivity(QRCodeGenerator.class);
					}
				} else {
					launchWifiOptionsForServer();
				}
			} else {
				// there is connection set up, skip Wi-Fi page
                WifiDirectUtils.saveSsid(ssid);
				// When QR scanning is disabled, this branch saves the SSID but opens no screen.
				if (getResources().getBoolean(R.bool.mct_qr_scanning_enabled)) {
					// display QR code
					if (isWifiDirect) {
						launchActivity(QRCodeGeneratorWifiDirect.class);
					} else {
						launchActivity(QRCodeGenerator.class);
					}
				}
			}
		} else {
			launchWifiOptionsForServer();
		}
	}

	/**
	 * Opens the Wi-Fi options screen and passes in the QR generator intent that its next button
	 * should start.
	 */
	private void launchWifiOptionsForServer() {
		Intent intent;
		// With scanning or OTG on, a second options screen is not opened while one is already
		// running. Otherwise the error dialog is shown first and the screen still opens.
		if (wifiScanEnabled || otgFlowEnabled) {
			if (MctWiFiOptionsActivity.isRunning) {
				return;
			}
		} else {
			dismissProgressDialog();
			String appName = (String) this.getApplicationInfo()
					.loadLabel(getPackageManager());
			showErrorDialog(R.string.mct_wifi_dialog_title, R.string.mct_wifi_required_message, appName);
		}

        intent = new Intent(getApplicationContext(), MctWiFiOptionsActivity.class);

		boolean isWifiDirect = getResources().getBoolean(R.bool.mct_wifi_direct_screens);
		if (isWifiDirect) {
			// The generator variant follows the Wi-Fi Direct screens flag, like
			// launchServerQrScreen does.
			intent.putExtra("next_button_intent",
					createIntent(QRCodeGeneratorWifiDirect.class));
		} else {
			intent.putExtra("next_button_intent",
					createIntent(QRCodeGenerator.class));
		}
		startActivity(intent);
	}

	/**
	 * Same as launchWifiOptionsForServer, except that the next button leads to the QR scanner for
	 * the receiving side.
	 */
	private void launchWifiOptionsForClient() {
        Intent intent;
		if (wifiScanEnabled || otgFlowEnabled) {
			if (MctWiFiOptionsActivity.isRunning) {
				return;
			}
		} else {
			dismissProgressDialog();
			String appName = (String) this.getApplicationInfo()
					.loadLabel(getPackageManager());
			showErrorDialog(R.string.mct_wifi_dialog_title, R.string.mct_wifi_required_message, appName);
		}


        intent = new Intent(getApplicationContext(), MctWiFiOptionsActivity.class);

		intent.putExtra("next_button_intent",
				createIntent(MCTQRCodeScanning.class));
		startActivity(intent);
	}

	// returns true if whitelist contains the SSID
	protected final boolean isWhitelistedRouter(String connectedSsid) {
		return mRoutersList.isWhitelisted(connectedSsid);
	}

	// returns true if blacklist contains the SSID
	private boolean isBlacklisted(String connectedSsid) {
		return mRoutersList.inBlacklist(connectedSsid);
	}

	/**
	 * Wraps each saved Wi-Fi configuration in an AccessPoint and returns the first whose SSID has
	 * the same content as ssid. It returns null when there are no saved networks or none matches.
	 */
	protected AccessPoint findConfiguredAccessPoint(String ssid) {
		List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
		
		if (configuredNetworks != null) {
			final boolean useWps = getResources().getBoolean(R.bool.mct_use_wps);
			for(WifiConfiguration wifiConfig : configuredNetworks) {	
				AccessPoint ap = new AccessPoint(getApplicationContext(), mLog, mPreferencesEndPoint.getPreferences(), useWps, wifiConfig);
				// AccessPoint objects are built for each configuration until a match is found,
				// since the SSID is read through AccessPoint.
				if(ap.getSsid().contentEquals(ssid)) {
					return ap;
				} 
			}
		}
		
		return null;
	}


	/**
	 * Returns the result of WifiManager.setWifiEnabled, which only means the request was accepted,
	 * not that Wi-Fi is already on.
	 */
	protected final boolean enableWifi() {
		return mWifiManager.setWifiEnabled(true);
	}

	/**
	 * The receiver is registered before Wi-Fi is enabled, so the enabled-state broadcast cannot be
	 * missed. It returns false, after dismissing the startup spinner and showing an error, when
	 * enabling Wi-Fi is blocked by the resource flag or by isBlackBerry().
	 */
	private boolean  enableWifiAndWait(final String dest) {
		if (!isBlackBerry() && !getResources().getBoolean(R.bool.mct_wifi_enable_blocked)) {
			mLog.debug(tag, "Enabling Wifi for %s", dest);
			showProgressDialogRes(R.string.mct_enabling_wifi);
			wifiStateReceiver = new WifiStateChangedReceiver(this, dest);
			registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
			return enableWifi();
		}
		// On the blocked path the startup spinner would otherwise stay up, since it cannot be
		// cancelled.
		if (startupDialog != null && startupDialog.isShowing()) {
			startupDialog.dismiss();
		}
		if(isBlackBerry()){
			mLog.debug(tag, "Want to enable Wifi on BB10 device?? Exiting...");
			showErrorDialog(R.string.mct_bb10_wifi_title, R.string.mct_bb10_wifi_message,
					(String) this.getApplicationInfo().loadLabel(
							getPackageManager()));
		} else {
			String appName = (String) this.getApplicationInfo().loadLabel(
					getPackageManager());
			showErrorDialog(R.string.mct_wifi_dialog_title, R.string.mct_wifi_required_message, appName);
		}
		
		return false;
	}

	// Start connection using scanned SSID
	protected final void connectFromScanResults(
            List<ScanResult> scanResults, final String dest) {

		// Records an instrumentation event only when a preferred or whitelisted router was found;
		// otherwise pairing goes on without a router switch.
		ScanResult usableResult = findUsableScanResult(scanResults);
		if (usableResult != null) { 
		    mInstrumentationManager.tagEvent("UseWhiteListedRouter");
			connectToScanResult(dest, usableResult);
		} else {
			fallbackPairing(dest);
		}
	}

	/**
	 * Starts an automatic connection to the chosen router unless the device is already on it, then
	 * moves to pairing. The connection finishes later and is reported by
	 * NetworkStateChangeReceiver.
	 */
	private void connectToScanResult( final String dest, ScanResult usableResult) {
		if (isBlackBerry() && isBlacklisted(usableResult.SSID)) {
			showErrorDialog(R.string.mct_wifi_dialog_title, R.string.mct_blacklisted_router_message, usableResult.SSID);
		} else {
			// When the device is already on this router, no connection or receiver is set up and
			// the flow goes straight to fallbackPairing.
			if (!isAlreadyConnectedToMctRouter(usableResult.SSID)) {
				boolean useWps = getResources().getBoolean(R.bool.mct_use_wps);
				final AccessPoint accessPoint = new AccessPoint(
						getApplicationContext(), mLog, mPreferencesEndPoint.getPreferences(), useWps,
						usableResult);				
				mAutoConnectionHandler.setAccessPoint(accessPoint);
				
				// Any earlier network receiver is dropped first, so only one reports the
				// connection outcome.
				unregisterNetworkStateReceiver();
				networkStateReceiver = new NetworkStateChangeReceiver(
						this, usableResult);					
				// The receiver is registered on the application context, so it must also be
				// unregistered through it, as unregisterNetworkStateReceiver and the receiver
				// itself do.
				getApplicationContext().registerReceiver(networkStateReceiver,
						new IntentFilter(
								ConnectivityManager.CONNECTIVITY_ACTION));
				mAutoConnectionHandler.connect(accessPoint);
			}
			// fallbackPairing runs right after connect() and does not wait for the connection to
			// finish.
			if (!preferredNetworkConnecting) {
				fallbackPairing(dest);
			}
		}
	}

	/**
	 * Clears the field even when the receiver had already unregistered itself, so a repeat call
	 * does nothing.
	 */
	private void unregisterNetworkStateReceiver() {
		if (networkStateReceiver != null) {
			try {
				getApplicationContext().unregisterReceiver(networkStateReceiver);
			} catch (IllegalArgumentException e) {
				// already unregistered
			}
			networkStateReceiver = null;
		}
	}

	/**
	 * Returns the first scan entry, in list order, whose non-empty SSID is the preferred network
	 * (when that feature is on) or is whitelisted. It returns null for a null or empty list, or
	 * when no entry qualifies.
	 */
	private ScanResult findUsableScanResult(List<ScanResult> scanResults) {
		ScanResult usableResult = null;
		mLog.debug(tag, "Scanning for nearby Wifi Configs");
		final boolean isPreferredNetworkEnabled = getResources().getBoolean(R.bool.mct_preferred_network_enabled);
    	final String preferredNetworkSSID = getResources().getString(R.string.mct_preferred_network_ssid);
		if (scanResults != null && scanResults.size() > 0) {
			// Each entry is tested against both rules before the next one. With [W whitelisted, P
			// preferred], W is chosen even though P is preferred.
			for (ScanResult result : scanResults) {
				String ssid = result.SSID;
				if (!TextUtils.isEmpty(ssid)) {
					mLog.debug(tag, "Scanned WIFI SSID is --> %s", ssid);
					
					if (isPreferredNetworkEnabled && preferredNetworkSSID!=null && preferredNetworkSSID.contentEquals(ssid)){
						usableResult = result;
						mLog.debug(tag,
								"Found Preferred WIFI SSID is --> %s", ssid);
						break;
					}
					
					if (mRoutersList.isWhitelisted(ssid)) {
						usableResult = result;
						mLog.debug(tag,
								"Found Whitelisted WIFI SSID is --> %s", ssid);
						break;
					}
				}
			}
		}
		return usableResult;
	}
	
	/**
	 * Shows an extraction progress line and sends a progress update broadcast with a one-category
	 * RestoreDetails.
	 */
	private void reportExtractionProgress(ExtractionProgress extractionProgress) {
		String type = "";
		String syncCategory = extractionProgress.getKey();
		// Key strings that match none of the checks leave type as an empty string, so the message
		// and category label have no name.
		if (extractionProgress.getKey().equals("contacts.sync")) {
			type = getString(R.string.mct_contacts);
		} 
		
		if (extractionProgress.getKey().equals("mms.sync")) {
			type = getString(R.string.mct_mms);
		} else if (extractionProgress.getKey().equals("sms.sync")) {
			type = getString(R.string.mct_sms);			
		} else if (extractionProgress.getKey().equals("calllogs.sync")) {
			type = getString(R.string.mct_call_logs);			
		} else if (extractionProgress.getKey().equals("photos.sync")) {
			type = getString(R.string.mct_photos);			
		} else if (extractionProgress.getKey().equals("videos.sync")) {
			type = getString(R.string.mct_videos);			
		} else if (extractionProgress.getKey().equals("music.sync")) {
			type = getString(R.string.mct_music);			
		} else if (extractionProgress.getKey().equals("document.sync")) {
			type = getString(R.string.mct_documents);			
		}
		
		// Both counts are longs. They are narrowed to int for ItemCategory, so values above
		// Integer.MAX_VALUE wrap.
		long done = extractionProgress.getCurrent();
		long total = extractionProgress.getCount();
		boolean displayProgress = getResources().getBoolean(R.bool.mct_show_extraction_progress);
		
		if (displayProgress) {
			setProgressMessage(getString(R.string.mct_extraction_progress, type, done, total));
		}		
		
		ItemCategory ic = new ItemCategory(syncCategory, (int) total, (int) done, 0, 0, 0);
		// This RestoreDetails holds a single category in a one-slot array. putCategory ignores its
		// key and overwrites the slot, and the size and time methods return 0.
		RestoreDetails details = new RestoreDetails() {

            ItemCategory[] ic = new ItemCategory[1];

            @Override
            public final long getTotalSize() { return 0; }
            @Override
            public final long getElapsedTime() { return  0; }
            @Override
            public final long getTransferredSize() { return  0;}
            @Override
            public final void putCategory(String key, ItemCategory val) { ic[0] = val; }
            @Override
            public final ItemCategory[] getCategories() { return ic; }
            @Override
            public final ItemCategory getCategory(String key) {
                // Until putCategory runs, the slot is null, and ic[0].getName() would throw.
                if (ic.length > 0) {
                    if ( key.contentEquals(ic[0].getName())) {
                        return ic[0];
                    }
                }
                return null;
            }
        };
        details.putCategory(type, ic);

		// Sends update code 5 with the details and the raw sync key to the transfer's broadcast
		// listeners.
		MctUpdateBroadcast.send(this, 5, details, syncCategory, null);
		
	}
	
	/**
	 * With a hotspot enabled, any non-empty current SSID counts as connected. A blacklisted
	 * current SSID counts as not connected. Otherwise the current SSID must equal ssid, ignoring
	 * case.
	 */
	private boolean isAlreadyConnectedToMctRouter(final String ssid){
		boolean isRouterConnectedFromApp = true;
		final String connectedSSID = SsidGetter.getInstance().getSsid(
				getApplicationContext(), mLog);
		
		if (SsidGetter.getInstance().isWifiApEnabledFor(getApplicationContext(), mLog)) {
			mLog.debug(tag, "isAlreadyConnectedToMctRouter(): ap mode is enabled, ssid=%s", connectedSSID);
			isRouterConnectedFromApp = !TextUtils.isEmpty(connectedSSID);
		} else if (isBlacklisted(connectedSSID)) {
			mLog.debug(tag, "isAlreadyConnectedToMctRouter(): ssid=%s is blacklisted, return FALSE", connectedSSID);
			// A blacklisted current router counts as not connected, so callers go on to pick
			// another one.
			isRouterConnectedFromApp = false;
		} else {
			mLog.debug(tag, "isAlreadyConnectedToMctRouter(): relax mode, check if ssid=%s is not empty...", connectedSSID);
			// Example: current "Lab" and ssid "LAB" give true, while an empty current SSID gives
			// false.
			isRouterConnectedFromApp = !TextUtils.isEmpty(connectedSSID) && connectedSSID.equalsIgnoreCase(ssid);
		}
		
		return isRouterConnectedFromApp;
	}

	/**
	 * Dismisses through the dialog factory. The field is kept, so later calls repeat the dismissal
	 * on the same dialog.
	 */
	private void dismissStartupDialog() {
		if (startupDialog != null) {
			mDialogFactory.dismissDialog(this, startupDialog);
		}
	}

	/**
	 * Result of ScopeValidationCheckAsyncTask, delivered on the main thread from its
	 * onPostExecute.
	 */
	@Override
	public final void onTaskCompleted(Boolean result) {
		// On success the re-entry flag is cleared. The stored MDN is removed only when Wi-Fi is
		// off, then pairing starts. On failure the flag is set and the stored MDN removed, so the
		// next checkDeviceAllowedScope asks for a number again.
		if (result) {
			mPreferencesEndPoint.putBoolean("Reenter_trc_manual_mdn", false);
			/**
			 * Clear the manual MDN only when Wi-Fi is disconnected
			 */
			if (!mWifiStatusProvider.isWifiEnabled()) {
				//Before displaying to wifi to reconnect clear the manual mdn.
				mPreferencesEndPoint.remove("manual_mdn");
			}
			launchClientPairingScreen();
		} else {
			showWarning(getString(R.string.mct_scope_check_failed));
			mPreferencesEndPoint.putBoolean("Reenter_trc_manual_mdn", true);
			mPreferencesEndPoint.remove("manual_mdn");
		}
	}

	/**
	 * Entry point of the receiving flow once a number is known. It finds an MDN, or opens the
	 * entry screen and returns, and then starts the background scope check, whose result comes
	 * back in onTaskCompleted.
	 */
	public final void checkDeviceAllowedScope() {
		if (!getResources().getBoolean(R.bool.mct_scope_check_enabled)) {
			launchClientPairingScreen();
			return;
		}

		// Check device allowed data scope if enabled from settings
		try
		{
			// True after a failed scope check. It makes both fallbacks below be skipped, so the
			// flow goes to number entry.
			boolean reEnter = mPreferencesEndPoint
					.getBoolean("Reenter_trc_manual_mdn");

			// When an MDN is already held and no re-entry is asked for, the lookups are skipped
			// and the check runs with that value.
			if ((null == manualMdn) || reEnter) {
				// if manual mdn is invalid try to see if phone number is
				// valid.
				TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				// Trimmed because the line number may have padding. When it is null, the stored
				// preference is tried next.
				manualMdn = telephonyManager.getLine1Number();
				if (null != manualMdn) {
					manualMdn = manualMdn.trim();
				}
				mLog
						.debug(tag,
								"StartDeviceAllowedScopeCheck getLine1Number:"
										+ manualMdn);

				// If we are unable to read telephony retrieve user entered mdn
				// from shared preferences if they have entered one.
				if (manualMdn == null || manualMdn.isEmpty() || reEnter) {
					manualMdn = mPreferencesEndPoint
							.getString("manual_mdn");
					mLog.debug(tag,
									"StartDeviceAllowedScopeCheck Manual MDN:"
											+ manualMdn);
					// The re-entry flag is cleared before the entry screen opens, so the next
					// pass, started from onActivityResult, uses the typed number.
					if (manualMdn == null || manualMdn.isEmpty() || reEnter) {
						mPreferencesEndPoint
								.putBoolean("Reenter_trc_manual_mdn",
										false);
						mLog.debug(tag,
								"StartDeviceAllowedScopeCheck Starting the manual mdn entry flow");
						launchMdnEntry();
						// Once on mdn entry we will restart the scope check and
						// continue.
						return;
					}
				}
			}

			mLog.debug(tag,
							"StartDeviceAllowedScopeCheck Device Mdn:"
									+ manualMdn);
			// Passes this activity both as context and as listener, so onTaskCompleted receives
			// the result.
			new ScopeValidationCheckAsyncTask(this, this, mLog).execute(new Void[]{});
		}
		catch (Exception ex)
		{
			mLog.debug(tag, "MCT-SCOPE: ERROR, IsDeviceAllowedScopeCheck()", ex);
			ex.printStackTrace();
		}
		
	}

	/**
	 * Builds a warning dialog about the current SSID, shortened by truncateString. The click
	 * listener decides what its button does, and alertDialog keeps the dialog.
	 */
	protected final void showWifiWarningDialog(final DialogInterface.OnClickListener onClickListener) {
		final String title = getString(R.string.mct_wifi_dialog_title);
		// The text between "##" tokens in the formatted message gets a NORMAL style span before
		// the dialog is built.
		String message = String.format(getString(R.string.mct_wifi_warning_message),
				truncateString(getCurrentSsid()));
		/* apply a style span to the text between the span tokens */
		final String messageWithSpan = SpanTokensHelper.applySpansBetweenTokens(
				message,
				"##",
				new StyleSpan(Typeface.NORMAL)).toString();
		alertDialog = DialogFactory.createDialog(new DialogDetails(this,
				DialogDetails.MessageType.WARNING,
				title,
				messageWithSpan,
				getString(R.string.mct_wifi_warning_button),
				onClickListener));
		alertDialog.setOwnerActivity(this);
		alertDialog.show();			
	}

	/**
	 * Restricts only devices for which isBlackBerry() is true: they must be Wi-Fi-only and not on
	 * a blacklisted router, or an error dialog is shown and false returned. Every other device
	 * gets true.
	 */
	public final boolean checkWifiAllowed() {
		if (isBlackBerry()) {
			if(!mWifiStatusProvider.isWifiOnly()) {
				String appName = (String) this.getApplicationInfo().loadLabel(
						getPackageManager());
				showErrorDialog(R.string.mct_bb10_wifi_title, R.string.mct_bb10_wifi_message, appName);
				return false;
			} else {
				String connectedSSID = SsidGetter.getInstance().getSsid(
						getApplicationContext(), mLog);
				if (isBlacklisted(connectedSSID)) {
					showErrorDialog(R.string.mct_wifi_dialog_title, R.string.mct_blacklisted_router_message, connectedSSID);
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Each call stores a new random UUID as the data-collector session ID, so the events of one
	 * transfer share an ID.
	 */
	protected static void startTransferSession() {
		// Assign a new session ID to the data collector
		String sessionID = UUID.randomUUID().toString();
		Log.d(tag, "Current transfer session id=" + sessionID);
		DataCollectorHandler.setSessionId(sessionID);
	}

	/**
	 * Runs the content inventory scan for the sending side. It shows a spinner, gets the item
	 * collection off the main thread, records the scan time and then opens the QR screen or exits
	 * on failure.
	 */
	static class ContentScanTask extends AsyncTask<Void, Void, ItemCollection> {

	    /**
	     * Not set in this class, so it stays false and the spinner is shown and dismissed.
	     */
	    boolean silent;
	    MctAbstractStartupActivity activity;

	    protected ContentScanTask(MctAbstractStartupActivity activity) {
	        super(activity.mLog);
	        this.activity = activity;
	    }

	    @Override
	    protected void onPreExecute() {
	        // Stamped on the main thread before the scan, so the recorded duration covers the
	        // whole background work.
	        activity.contentScanStartTime = System.currentTimeMillis();
	        if (!silent) {
	            activity.showProgressDialog(activity.getString(R.string.mct_content_scanning));
	        }
	        log.debug(MctAbstractStartupActivity.tag, "CONTENT-SCAN: Content scanning is about to start");
	    }

	    @Override
	    protected ItemCollection doInBackground(final Void[] params) {
	        log.debug(MctAbstractStartupActivity.tag, "CONTENT-SCAN: Content scanning is Starting");
	    	
	        // The listener only logs progress, apart from category progress, which updates the UI,
	        // and the completion and end callbacks, which send update broadcasts with codes 6 and
	        // 17.
	        return (ItemCollection) ((MctAbstractStartupActivity) activity).mMobileContentTransfer.getItemCollection("p2p", new ContentProgress() {
				
				@Override
				public void onProgress(ProgressInfo progressInfo) {
					((MctAbstractStartupActivity) activity).mLog.debug(MctAbstractStartupActivity.tag, "progress(ProgressInfo): %s", progressInfo);
				}
				
				@Override
				public void onError(Exception ex) {
					((MctAbstractStartupActivity) activity).mLog.debug(MctAbstractStartupActivity.tag, "error(Exception): %s", ex);
				}
				
				@Override
				public void onComplete() {
					((MctAbstractStartupActivity) activity).mLog.debug(MctAbstractStartupActivity.tag, "complete()");
				}

				@Override
				public void onCategoryProgress(final String type, final ProgressInfo info) {
					((MctAbstractStartupActivity) activity).mLog.debug(MctAbstractStartupActivity.tag, "progress(String, ProgressInfo): %s, %s", type, info);
					// Progress arrives on the scanning thread, while reportExtractionProgress
					// changes dialogs and must run on the UI thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.reportExtractionProgress(new ExtractionProgress(type, info.getCurrent(), info.getTotal()));						
						}
					});
				}
				
				@Override
				public void onCategoryError(String type, Exception e) {
					((MctAbstractStartupActivity) activity).mLog.debug(MctAbstractStartupActivity.tag, "error(String, Exception): %s, %s", type, e);
				}

				@Override
				public void onCategoryComplete(String syncId, long timeInMillis) {
					((MctAbstractStartupActivity) activity).mLog.debug(MctAbstractStartupActivity.tag, "complete(String, long): %s, %d", syncId, timeInMillis);
					MctUpdateBroadcast.send(activity.getApplicationContext(), 6, null, null, null);
				}

				@Override
				public void onEnd() {
					((MctAbstractStartupActivity) activity).mLog.debug(MctAbstractStartupActivity.tag, "cancelled()");
					MctUpdateBroadcast.send(activity.getApplicationContext(), 17, null, null, null);
				}
			});
	    }

	    @Override
	    protected void onPostExecute(ItemCollection result) {
	        ((MctAbstractStartupActivity) activity).scanInProgress.set(false);
	        // The flag is cleared first, so a new send can start even if the code below throws.
	        log.i(MctAbstractStartupActivity.tag, "CONTENT-SCAN: PostExecute: invItms=%d", result == null ? -1 : result.getItemCount());
	        activity.contentScanEndTime = System.currentTimeMillis();
	        if (!silent) {
	            activity.dismissProgressDialog();
	        }
	        // Stored in whole seconds through integer division: a scan of 12,345 ms is recorded as
	        // 12.
	        activity.mDataCollectionWrapper.getDataCollection().getFunctionalDuration().
	                put("content_scanning_time", (int) ((System.currentTimeMillis() -
	                        activity.contentScanStartTime) / 1000));
	        // A null collection means no inventory. The app shows a toast and exits instead of
	        // opening the QR screen.
	        if (result != null) {
	            activity.launchServerQrScreen();
	        } else {
	            log.error(MctAbstractStartupActivity.tag, "ERROR: can't populate inventory");
	            Toast.makeText(activity, R.string.mct_inventory_error, Toast.LENGTH_LONG)
	                    .show();
	            SyncDrive.exitApplication(activity.getApplicationContext());
	        }
	        log.debug(MctAbstractStartupActivity.tag, "CONTENT-SCAN: Content scanning is Finished, t: %d ms", (activity.contentScanEndTime - activity.contentScanStartTime));
	    }

	}

	/**
	 * Waits for Wi-Fi to become connected after an automatic connection starts. It then
	 * unregisters itself and sends two local broadcasts: the SSID of the targeted scan result,
	 * then a network-ready notice.
	 */
	static class NetworkStateChangeReceiver extends BroadcastReceiver {
		
		final MctAbstractStartupActivity activity;

		public NetworkStateChangeReceiver(MctAbstractStartupActivity activity, ScanResult result) {
			this.activity = activity;
			this.result = result;
		}

		/**
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final ConnectivityManager connectionManager = activity.mConnectivityManager;
			NetworkInfo netInfo = connectionManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Connectivity broadcasts for other changes are ignored while Wi-Fi is not yet
			// connected, and the receiver stays registered.
			if (netInfo.isConnected()) {
				try {
					activity.getApplicationContext().unregisterReceiver(this);
				} catch (IllegalArgumentException e) {
					// already unregistered
				}
				// The SSID sent is the scan result's that the connection targeted, not one read
				// back from the system.
				String ssid = result.SSID;
				Intent ssidIntent = new Intent();
				ssidIntent.setAction("com.minonia.p2p.ssid");
				ssidIntent.putExtra("ssid", ssid);
				LocalBroadcastManager.getInstance(activity).sendBroadcast(
						ssidIntent);
				Intent networkIntent = new Intent();
				networkIntent.setAction("com.minonia.p2p.network");
				LocalBroadcastManager.getInstance(activity).sendBroadcast(
						networkIntent);
			}
		}

		private ScanResult result;

	}

	/**
	 * Runs the device scope check in the background between a progress dialog and the listener
	 * callback. The result is true only when the scope library set up correctly and allowed the
	 * device.
	 */
	static class ScopeValidationCheckAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private ScopeHelper.OnScopeValidationCheckTaskCompleted listener;
		final MctAbstractStartupActivity activity;

		public ScopeValidationCheckAsyncTask(MctAbstractStartupActivity activity,
				ScopeHelper.OnScopeValidationCheckTaskCompleted listener, com.minonia.util.Log log) {
			super(log);
			this.activity = activity;
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			activity.showProgressDialog(activity
					.getString(R.string.mct_scope_check_progress));
		}

		@Override
		protected Boolean doInBackground(Void[] params) {
			return runScopeCheck();
		}

		/**
		 * Unpacks bundled resources into the files directory, then checks the MDN only when the
		 * override flag and both resource strings are set. Any other outcome, or an exception,
		 * leaves the result false.
		 */
		private Boolean runScopeCheck() {
			Boolean bRet = false;
			Resources res = activity.getResources();
			try
			{
				Boolean overrideScopeCheckFlag = res.getBoolean(R.bool.mct_override_scope_check);
				String overrideScopeLibString = res.getText(R.string.mct_scope_library).toString();
				String scopeDirectoryString = res.getText(R.string.mct_scope_device_directory).toString();

				String filesdirectoryname = activity.getFilesDir()
						.getPath();

				// The scope helper gets three paths: the files directory, its Resources subfolder
				// and Resources/www, which is where extractResources unpacks.
				String resourcesDirectoryName = filesdirectoryname + "/Resources";

				String devicedirectoryname = resourcesDirectoryName + "/www";

				ResourceManager ResMgr = new ResourceManager(filesdirectoryname,
						activity.getBaseContext());
				ResMgr.extractResources("Resources", Context.MODE_PRIVATE);

				// When the flag is off or a string is empty, the check is not run and false is
				// returned.
				if (overrideScopeCheckFlag && overrideScopeLibString != null && scopeDirectoryString != null
						&& !overrideScopeLibString.isEmpty() && !scopeDirectoryString.isEmpty()) {
					// The MDN is reduced to 10 characters by removing leading '+' or '1'
					// characters while it is longer than 10. A 12-character value starting "+1"
					// loses both; an 11-character value starting with 1 loses one; a 10-character
					// value starting with 1 is kept.
					String embeddedmdn = activity.manualMdn;
					if (null == embeddedmdn || embeddedmdn.isEmpty()) {
						embeddedmdn = "5555550100";
				    }

					// Correctly handles "+1nnnyyyxxxx = nnnyyyxxxx" and also
					// "1nnnyyyxxxx = nnnyyyxxxx" and also "nnnyyyxxxx = nnnyyyxxxx"
					while ( embeddedmdn.length() > 10
							&& ((embeddedmdn.charAt(0) == '+') || (embeddedmdn.charAt(0) == '1')) ) {
						// The loop stops at the first other leading character, so a longer value
						// can remain; it is only logged below.
						embeddedmdn = embeddedmdn.substring( 1 );
					}
					if ( embeddedmdn.length() > 10 ) {
						this.log.debug(MctAbstractStartupActivity.tag, "MDN length is greater than 10 digits, possible error" );
					}
					
					ScopeHelper SH = new ScopeHelper(
							activity.getBaseContext(), devicedirectoryname,
							resourcesDirectoryName, filesdirectoryname,
							embeddedmdn);

					// When initialization fails, no check runs and the result stays false.
					if (SH.initialize()) {
						SH.doScopeCheck();
						this.log.debug(MctAbstractStartupActivity.tag, "bDoDeviceAllowedCheck mdn:"
								+ embeddedmdn);

						// The verdict is read from ScopeHelper's static state after doScopeCheck.
						if (ScopeHelper.isDeviceAllowed()) {
							bRet = true;
						} else {
							bRet = false;
						}
					} else {
						this.log.debug(MctAbstractStartupActivity.tag, "bDoDeviceAllowedCheck bDoScopeCheck failed for mdn:"
								+ embeddedmdn);
					}
				} else {
					this.log.debug(MctAbstractStartupActivity.tag, "bDoDeviceAllowedCheck loadlibrary failed");
					bRet = false;
				}
			}
			catch (Exception ex)
			{
				this.log.debug(MctAbstractStartupActivity.tag, "MCT-SCOPE: ERROR ScopeValidationCheckAsyncTask()", ex);
				ex.printStackTrace();
			}

			return bRet;
		}

		/**
		 * Runs on the main thread. It closes the progress dialog before the listener decides the
		 * next screen.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			activity.dismissProgressDialog();
			listener.onTaskCompleted(result);
		}
	}

	/**
	 * One-shot receiver for the first scan-results broadcast after Wi-Fi was enabled. It sends the
	 * receiving side to startClientPairing, and the sending side to handleScanResults unless
	 * already on a router.
	 */
	static class WifiScanReceiver extends BroadcastReceiver {
		
		final MctAbstractStartupActivity activity;

		public WifiScanReceiver(MctAbstractStartupActivity activity, String screen) {
			this.activity = activity;
			this.screen = screen;
		}

		/**
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			activity.mLog.debug(tag, "Inside WifiScan Receiver");
			// The receiver unregisters through the activity field, which holds this instance
			// because it was stored there on registration.
			activity.unregisterReceiver(activity.wifiScanReceiver);
			if ("client.screen".equals(screen)) {
				activity.startClientPairing(false);
			} else {
				// With a hotspot enabled or a blacklisted current SSID, this literal is not
				// compared. Otherwise the result is true only if the current SSID equals it
				// ignoring case, so a normal connection still leads to handleScanResults.
				boolean connectedToMct = activity.isAlreadyConnectedToMctRouter("*fake^ssid*");
				if (!connectedToMct) {
					activity.handleScanResults(screen);
				}	
			}
		}

		private String screen;

	}

	/**
	 * Waits for Wi-Fi to reach the enabled state after enableWifiAndWait. It then continues the
	 * flow for the screen it was created with, using the cached scan results or a later scan
	 * broadcast.
	 */
	static class WifiStateChangedReceiver extends BroadcastReceiver {
		
		final MctAbstractStartupActivity activity;

		public WifiStateChangedReceiver(MctAbstractStartupActivity activity, String screen) {
			this.activity = activity;
			this.screen = screen;
		}

		/**
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the state extra counts as unknown and falls to the default case.
			switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN)) {
			case WifiManager.WIFI_STATE_ENABLED:
				// Unregistering as soon as Wi-Fi is enabled makes later state broadcasts not
				// restart the flow.
				activity.unregisterReceiver(activity.wifiStateReceiver);					
				// The scan runs asynchronously. The results read next are whatever the system has
				// cached, which may be empty right after enabling.
				activity.mWifiManager.startScan();
				activity.mLog.debug(tag, "Wifi enabled for MCT, start scanning...");
				// With cached results, the receiving side starts pairing without network
				// validation. The sending side connects from the results only when scanning is
				// enabled, and otherwise does nothing more here.
				List<ScanResult> scanResults= activity.mWifiManager.getScanResults();
				if (scanResults != null && scanResults.size() > 0) {	
					if ("client.screen".equals(screen)) {
						activity.startClientPairing(false);
					} else {				
					  if (activity.wifiScanEnabled) {
						activity.connectFromScanResults(scanResults, screen);
					 }
					}
				} else {
					activity.mLog.debug(tag, "No ScanResults yet. Register for Scan Broadcast: %s", screen);
					// if still no scan results, wait for scan broadcast
					activity.wifiScanReceiver = new WifiScanReceiver(activity, screen);
					activity.registerReceiver(activity.wifiScanReceiver, new IntentFilter(
							WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				}					
				break;
			// Enabling and other intermediate states are ignored, and the receiver stays
			// registered until the enabled state arrives.
			default:
				break;
			}
		}

		private String screen;

	}

}
