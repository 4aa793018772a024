/*
 * Runs one transfer session at a time. onStartCommand checks the start extras and builds a pairing
 * helper on a worker thread. onCreate registers receivers that carry the session through
 * ready-to-pair, pair request, content selection and completion. The fields filled from the start
 * intent are shared with those receivers, so each broadcast acts on whatever the last start or
 * pair request wrote. The static transferInProgress flag refuses new starts until completion, app
 * exit, a reset or a rejection clears it. onDestroy undoes each receiver registration made in
 * onCreate and the DC listener registration.
 */
package com.minonia.mct.android.ui.launcher;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bridato.syncdrive.android.launcher.R;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.util.LogImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherIntentService extends Service {

	private final String logTag = LauncherIntentService.class.getSimpleName();
	
	/**
	 * Built in onStartCommand to construct the helper off the main thread; a reset interrupts it
	 * and sets it back to null.
	 */
	protected Thread workerThread; 	
	/**
	 * Extras of the latest start intent; readyToPairReceiver forwards them as they are, so a
	 * ready-to-pair signal depends on a start having set them.
	 */
	Bundle intentExtras = null;
	private String uiMode = "";
	String pairString = "";
	String transferType = "";
	String transferMode = "";
	String categorySelection = "";
	String categorySelectionMode = "";
	String downloadDir = "";
	String sessionId = "";
	String uploadServer = "";
	
	UsbDevice otgDevice = null;
	
	private BroadcastReceiver pairTransferReceiver = null;
	private BroadcastReceiver readyToPairReceiver = null;
	private BroadcastReceiver contentSelectionReceiver = null;
	private BroadcastReceiver transferCompleteReceiver = null;
	private BroadcastReceiver appExitReceiver = null;
	private DCEventsLListener dcEventsListener = null;
	
	protected Application application;
	
	/**
	 * Static, so the value outlives any one service instance and other classes can reach it
	 * through the accessors.
	 */
	public static MobileContentTransfer  mobileContentTransfer = null;
    
    public static MobileContentTransfer getMobileContentTransfer()
	{
		return mobileContentTransfer;
	}
    
    
    public static void setMobileContentTransfer(MobileContentTransfer m)
	{
		mobileContentTransfer = m;
	}

	public static TransferServiceRemoteInterface transferServiceInterface = null;
	
	public static TransferServiceRemoteInterface getTransferServiceRemoteInterface()
	{
		return transferServiceInterface;
	}
	
	public static void setTransferServiceRemoteInterface(TransferServiceRemoteInterface tsi)
	{
		transferServiceInterface = tsi;
	}

	public static ServiceConnection serviceConnection = null;
	
	public static ServiceConnection getServiceConnection()
	{
		return serviceConnection;
	}
	
	public static void setServiceConnection(ServiceConnection sc)
	{
		serviceConnection = sc;
	}
	
	String accessToken;
	String lcid;
	private boolean dcEnabled = true;
    
  
	public static int commandId = +202;
	protected static void clearTransferInProgress()
    {
    		transferInProgress = false;
    }
	/**
	 * Static, so the busy state survives the service being stopped and recreated. It is set when a
	 * start with extras is accepted. It is cleared by completion, by exit, by a reset while a
	 * worker exists, and by each rejection after it was set.
	 */
	private static boolean transferInProgress = false;
	
	protected LauncherIntentService service = null;
	
	/**
	 * The current pairing helper. Workers publish it under lock, and the completion and exit
	 * receivers release it and set it to null.
	 */
	protected HeadlessMCTHelperRoot helper = null;
	
    private String refreshToken;

	protected Thread pairingThread;
	
	/**
	 * Guards the hand-off between a reset and a worker publishing its helper, so a helper that
	 * finishes building after a reset is reset instead of stored.
	 */
	private Object lock = new Object();
	
	protected Context appContext = null;

	@Override
	public void onCreate() {

		super.onCreate();

		appContext = getApplicationContext();

		// Answers the ready-to-pair signal by re-broadcasting the saved start extras as a pair
		// request, which pairTransferReceiver handles. Code 4 follows for source mode and code 3
		// for target mode; both gets neither.
		readyToPairReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
					Intent i = new Intent("com.minonia.mct.android.ui.pair_mct_transfer");
					String transferMode = intentExtras.getString("TRANSFER_MODE");
					// A missing or empty TRANSFER_MODE drops the signal: no pair request and no
					// update code are sent.
					if (transferMode != null && transferMode.length() > 0)
					
					{
						i.putExtras(intentExtras);
						
						LocalBroadcastManager.getInstance(context).sendBroadcast(i);
						
						if (transferMode.contentEquals("source"))
						{
							MctUpdateBroadcast.send(appContext, 4);
						}
						else if (transferMode.contentEquals("target"))
						{
							MctUpdateBroadcast.send(appContext, 3);
						}
					}
			}
		};
		
		LocalBroadcastManager.getInstance(appContext).registerReceiver((readyToPairReceiver), new IntentFilter("com.minonia.mct.android.ui.mct_ready_to_pair"));
		
		/***
		 * Local receiver that starts pairing when a pair request is broadcast
		 */

		pairTransferReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, final Intent intent) 
			{
				if (intent != null)
				{
						pairString = intent.getStringExtra ("PAIR_STRING");
						transferType = intent.getStringExtra ("TRANSFER_TYPE");
						transferMode = intent.getStringExtra ("TRANSFER_MODE");
				}
				
				// Only p2p and cloud start a helper here; other types such as both leave the
				// request without effect.
				if (transferType.contentEquals("p2p"))
				{
					if (pairString == null)
					{
						// A p2p request without a pair string falls back to the test_pair_string
						// resource.
						pairString = getString(R.string.test_pair_string);
					}

					pairingThread = new Thread(new Runnable() 
					{
						@Override
						public void run() 
						{
							try
							{
								
								// The helper constructors wait for the connection and start
								// pairing, so they run on their own thread rather than the main
								// thread that delivers local broadcasts.
								helper = new MctP2PHelper(service, appContext, application, accessToken, lcid, pairString);	  
							}
							catch (Exception e)
							{
								Log.e(logTag, "Unable to create p2p pairing helper", e);
								
							}		
						}
					});		

				    pairingThread.start();
				}
				else if (transferType.contentEquals("cloud"))
				{
					pairingThread = new Thread(new Runnable() 
					{
						@Override
						public void run() 
						{
							try
							{
								
								helper = new PairingHelper(service, appContext, application, accessToken, lcid, transferType,  pairString, transferMode, categorySelectionMode, categorySelection, downloadDir, otgDevice);	   
							}
							catch (Exception e)
							{
								Log.e(logTag, "Unable to create cloud pairing helper", e);
								
							}		
						}
					});	

					pairingThread.start();
				}
				
			}};
		
		LocalBroadcastManager.getInstance(appContext).registerReceiver((pairTransferReceiver), 
		        new IntentFilter("com.minonia.mct.android.ui.pair_mct_transfer"));
	        
		
		
		// Picks the activity by precedence: source mode opens the upload activity whatever the
		// type, then cloud type opens the restore activity, and anything else opens the p2p client
		// activity. For example, cloud with target opens ContentRestoreActivity.
		contentSelectionReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				 String className;
				 
					if (transferMode.contentEquals("source"))
					{
						className = "com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentUploadActivity";
					}
					else if (transferType.contentEquals("cloud"))
					{
						className = "com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentRestoreActivity";
					}
					else
					{
						className = "com.bridato.syncdrive.android.ui.p2p.activities.ClientContentTransferActivity";
					}
	
		        	Class<?> cls = null;
					try 
					{
						// The activity is resolved by name through the app class loader, so a
						// build without that class only logs ClassNotFoundException and opens
						// nothing.
						cls = appContext.getClassLoader().loadClass(className);
		        		Intent  i = new Intent(LauncherIntentService.this.getBaseContext(), cls);
		        		i.putExtra("bartLauncher", true);
		        		// FLAG_ACTIVITY_NEW_TASK is required because the start comes from the
		        		// application context, not an activity. application is only set by an
		        		// accepted start in onStartCommand.
		        		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		     
		        		application.startActivity(i);		        		

		        	} catch (ClassNotFoundException e) {
						Log.e(logTag, "Content selection activity not found: " + className, e);
						
					}
					
			}
		};
	
		LocalBroadcastManager.getInstance(appContext).registerReceiver((contentSelectionReceiver), new IntentFilter("com.minonia.mct.android.ui.show_content_selection"));
		
		// Completion ends the session: the helper is released and dropped, the busy flag is
		// cleared so a new start is accepted, and stopSelf leads to onDestroy.
		transferCompleteReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				if (helper != null)
				{
					helper.releaseResources();
					helper = null;	
				}
				
				clearTransferInProgress();
				stopSelf ();
			}
		};

		LocalBroadcastManager.getInstance(appContext).registerReceiver((transferCompleteReceiver), new IntentFilter("com.minonia.mct.android.ui.transfer_complete"));
		

		// Same teardown as completion, but registered on the context rather than through
		// LocalBroadcastManager, so it receives the exit action sent with sendBroadcast.
		appExitReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				if (helper != null)
				{
					helper.releaseResources();
					helper = null;	
				}
				
				clearTransferInProgress();
				stopSelf ();
			}
		};

		// From Android 13 an export flag can be given; RECEIVER_NOT_EXPORTED keeps other apps from
		// delivering this action.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(appExitReceiver, new IntentFilter("com.bridato.syncdrive.android.ui.ACTION_APPLICATION_EXIT"), Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(appExitReceiver, new IntentFilter("com.bridato.syncdrive.android.ui.ACTION_APPLICATION_EXIT"));
		}
		
		String packageName = appContext.getPackageName();
		// Inventory runs only when the package name contains r2g, and onDestroy stops it under the
		// same test.
		if (packageName!= null && packageName.contains("r2g"))
		{
			ClientInventoryReceiver.getInstance(this).startInventory();
		}
	}

	@Override
	public void onDestroy() {
		
		// Code 2 is sent on teardown only for hidden sessions; uiMode is null after a start
		// without extras or without UI_MODE.
		if (uiMode != null && uiMode.contentEquals("hide"))
		{
			MctUpdateBroadcast.send(appContext, 2);
		}
		
		LocalBroadcastManager.getInstance(appContext).unregisterReceiver(readyToPairReceiver);
		LocalBroadcastManager.getInstance(appContext).unregisterReceiver(pairTransferReceiver);
		LocalBroadcastManager.getInstance(appContext).unregisterReceiver(contentSelectionReceiver);
		LocalBroadcastManager.getInstance(appContext).unregisterReceiver(transferCompleteReceiver);
		// appExitReceiver was registered on the context, not locally, so it is unregistered there.
		unregisterReceiver(appExitReceiver);
	    
		// The listener exists only after a hidden start with resource b true; one
		// unregisterReceiver call drops all three of its filters.
		if (dcEventsListener != null)
		{
			unregisterReceiver(dcEventsListener);
		}
		
		String packageName = appContext.getPackageName();
		if (packageName!= null && packageName.contains("r2g"))
		{
			ClientInventoryReceiver.getInstance(this).stopInventory();
		}
		
		super.onDestroy();

	}
	
	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}
	boolean resetRequested = false;
	

	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		
		// The system passes a null intent when it restarts a sticky service it had killed; no
		// session is resumed then.
		if (intent == null)
		{
			Log.e(logTag,"Intent is null, return");
			return START_NOT_STICKY;
		}

		intentExtras = intent.getExtras();
		String reset = (intentExtras != null) ? intentExtras.getString("RESET_COMMAND") : null;

		boolean resetCommand = (reset != null && reset.contentEquals("true"));

		
		// A reset aborts the session and stops the service. resetRequested is only ever set to
		// true, so any further reset to this instance is ignored.
		if (resetCommand)
		{
			if (resetRequested)
			{
				Log.e(logTag, "RESET called twice");
				return START_NOT_STICKY;
			}
			resetRequested = true;
			Log.e(logTag, "Going to call reset");
			if (workerThread != null)
			{
				// Under lock, a worker still building its helper has either already published it,
				// so it is reset here, or will see resetRequested afterwards and reset its own.
				synchronized (lock)
				{
				if (helper != null)
				{
					Log.e(logTag, "calling  resetCommand");
					helper.resetCommand();	
					helper = null;
				}
				else
				{
					Log.e(logTag, "null BART Helper");
				}
				}
				transferInProgress = false;					
				// The interrupt makes sleeping waits in the helper constructors, such as the
				// connecting loops, end with InterruptedException.
				workerThread.interrupt();
				workerThread = null;
			}
			else
			{
				Log.e(logTag, "null start thread");
			}
			
			stopSelf ();
			return START_NOT_STICKY;
		}
        
		/***
		 * Ignore any subsequent START command requests until current transfer is complete
		 */
		if (transferInProgress == true)
		{
			// A refused start still returns START_STICKY and reports code 18 with a message; the
			// running session is untouched.
			MctUpdateBroadcast.send(appContext, 18, "Transfer In Progress");
			return START_STICKY;
	
		}
		
		// uiMode ends up null when there are no extras or no UI_MODE extra, and both cases take
		// the relaunch path below.
		if (intentExtras == null) {
			uiMode = null;
		} else 
		{
			// Set before validation; each rejection below clears it again.
			transferInProgress = true;
			
			accessToken = intentExtras.getString("ACCESS_TOKEN");
			lcid = intentExtras.getString("LCID");
			refreshToken = intentExtras.getString("REFRESH_TOKEN");
			uiMode = intentExtras.getString("UI_MODE");
			transferMode = intentExtras.getString("TRANSFER_MODE");
			transferType = intentExtras.getString("TRANSFER_TYPE");
			categorySelectionMode = intentExtras.getString("CATEGORY_SELECTION_MODE");
			categorySelection = intentExtras.getString("CATEGORY_SELECTION");
			pairString = intentExtras.getString("PAIR_STRING");
			downloadDir = intentExtras.getString("DOWNLOAD_DIR"); 
			sessionId = intentExtras.getString("SESSION_ID");
			uploadServer = intentExtras.getString("UPLOAD_SERVER");
			
			otgDevice = (UsbDevice)intentExtras.getParcelable("OTG_DEVICE_PARCEL");
		}
	
		// Without a UI mode the service only opens the app's launch activity, or a market view of
		// the package when it has none, and then stops.
		if (uiMode == null)
		{
				transferInProgress = false;
				MctUpdateBroadcast.send(appContext, 1);
				Context ctx = getBaseContext();
				String packageName = getPackageName();
				PackageManager pm = ctx.getPackageManager();
				Intent intent1 = pm.getLaunchIntentForPackage(packageName);
				
				if (intent1 == null)
				{
					intent1 = new Intent(Intent.ACTION_VIEW);
					intent1.setData(Uri.parse("market://details?id=" + packageName));
				}
				
				intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent1);

			stopSelf();
			return START_NOT_STICKY;
		}
		
		/***
		 * check to ensure that the start parameters contain valid values
		 */
		
		boolean bInvalidParams = false;
		
		// uiMode is non-null here, so contentEquals cannot throw. The other checks call equals on
		// the literal, so a missing extra counts as invalid.
		boolean bUImode = (uiMode.contentEquals("hide") || uiMode.contentEquals("show"));
			
		if (!bUImode)
		{
			bInvalidParams = true;		
		}
		
		boolean bTransferType = (("both".equals(transferType)) || ("p2p".equals(transferType)) || ("cloud".equals(transferType)));
		
		if (!bTransferType)
		{
			bInvalidParams = true;		
		}
		
		boolean bTransferMode = (("both".equals(transferMode)) || ("source".equals(transferMode)) || ("target".equals(transferMode)));
		if (!bTransferMode)
		{
			bInvalidParams = true;		
		}
		
		boolean bCategorySelectionMode = (("show".equals(categorySelectionMode)) || ("hide".equals(categorySelectionMode)));
		if (!bCategorySelectionMode )
		{
			bInvalidParams = true;		
		}
		
		// All four checks run and any single failure rejects. For example, hide, cloud, target,
		// show passes, while the same without CATEGORY_SELECTION_MODE fails.
		if (bInvalidParams)
		{
			transferInProgress = false;
			MctUpdateBroadcast.send(appContext, 18, "Invalid Parameters ");
			stopSelf ();
			return START_NOT_STICKY;
		}

		// Captured here because the receivers and helpers use application and service later.
		application = this.getApplication();

		service = this;
		
		// p2p with both uses MctP2PHelper, and p2p with source or target uses PairingHelper. Cloud
		// or both also use PairingHelper. Only the p2p workers send the upload server and session
		// id events.
		if (transferType.contentEquals("p2p"))
		{
			if (transferMode.contentEquals("both"))
			{
				workerThread = new Thread(new Runnable() {

					@Override
					public void run() {
						
						HeadlessMCTHelperRoot h = new MctP2PHelper(service, appContext, application, accessToken, lcid, pairString);
						synchronized (lock)
						{
							// If a reset arrived while the helper was being built, it is reset at
							// once and never stored.
							if (resetRequested) h.resetCommand(); else helper = h;
						}
						
						// Events are sent only after the helper exists and only for non-empty
						// values.
						if (uploadServer != null && uploadServer.length() > 0)
						{
							sendDcEvent("UPLOAD_SERVER_EVENT", "UPLOAD_SERVER", uploadServer);
						}
						if (sessionId != null && sessionId.length() > 0)
						{
							sendDcEvent("SESSION_ID_EVENT", "SESSION_ID", sessionId);
						}
					}
				
				});
			}
			else
			{
				workerThread = new Thread(new Runnable() {

					@Override
					public void run() {
						
						HeadlessMCTHelperRoot h = new PairingHelper (service, appContext, application, accessToken, lcid, transferType,  pairString, transferMode, categorySelectionMode, categorySelection, downloadDir, otgDevice);
						synchronized (lock)
						{
							if (resetRequested) h.resetCommand(); else helper = h;
						}
						
						if (uploadServer != null && uploadServer.length() > 0)
						{
							sendDcEvent("UPLOAD_SERVER_EVENT", "UPLOAD_SERVER", uploadServer);
						}
						if (sessionId != null && sessionId.length() > 0)
						{
							sendDcEvent("SESSION_ID_EVENT", "SESSION_ID", sessionId);
						}
						
					}
				
				});
			}
		}
		else
		{
		
			workerThread = new Thread(new Runnable() {

				@Override
				public void run() {

					HeadlessMCTHelperRoot h = new PairingHelper (service, appContext, application, accessToken, lcid, transferType,  pairString, transferMode, categorySelectionMode, categorySelection, downloadDir, otgDevice);
					synchronized (lock)
					{
						if (resetRequested) h.resetCommand(); else helper = h;
					}
		
				}
			
			});
			
		}
		
		// bUImode is always true here, so the else branch is hide mode.
		if (bUImode && uiMode.contentEquals("show"))
		{
			MctUpdateBroadcast.send(appContext, 1);									
		}
		else
		{
			// In hide mode the DC listener is set up only if resource b is true. It hears the DC
			// event, status update and transfer command actions; sendDcEvent broadcasts the last
			// of these.
			dcEnabled = appContext.getResources().getBoolean(R.bool.b);
			if (dcEnabled)
			{
				dcEventsListener = new DCEventsLListener();
    		LogImpl log = new LogImpl();
    		log.setEnabled(true);
    		dcEventsListener.setLog(log);
				// OTG mode follows whether the start carried a USB device parcel.
				if (otgDevice != null)
				{
    			dcEventsListener.setOtgMode(true);
				}
				else
				{
					dcEventsListener.setOtgMode(false);
				}
				
			
				registerReceiver(dcEventsListener,
				new IntentFilter("com.minonia.mct.android.ui.launcher_dc_event"));
				registerReceiver(dcEventsListener,
				new IntentFilter("com.minonia.mct.android.ui.launcher.StatusUpdateReceiver"));
			
				registerReceiver(dcEventsListener, new IntentFilter("com.minonia.mct.transferCommand"));
				
			}
			MctUpdateBroadcast.send(appContext, 1);									
		
			boolean bHeadless = false;
			
			// A hidden start with type both is rejected here, after code 1 was sent and the
			// listener was registered; stopSelf lets onDestroy unregister it.
			if (bTransferType && transferType.contentEquals("both"))
			{
				bHeadless = true;
			}  
			else
			{
				bHeadless = false;
			}
			
			String s = intentExtras.getString("PAIR_STRING");
			boolean b = (transferType == "p2p" && (s == null  || s.length() == 0 || otgDevice == null));
			if (b)
			{
				bHeadless = true;
			}

			String c = intentExtras.getString("CATEGORY_SELECTION_MODE");
			boolean bCategoryMode = false;
			
			if (c != null)
			{
				bCategoryMode = c.contentEquals("show");
			}
				
			if (bHeadless)
			{
				transferInProgress = false;
				MctUpdateBroadcast.send(appContext, 18, "Invalid Parameters ");
				stopSelf ();
				return START_NOT_STICKY;
			}
		}
		// The helper is built on this worker, and START_STICKY asks the system to restart the
		// service if it is killed.
		workerThread.start();
		
		return START_STICKY;
	}
	
	/**
	 * Broadcasts a DC record with COMMAND_ID 9 on the transferCommand action, which the hide-mode
	 * DC listener receives. For example, sendDcEvent("SESSION_ID_EVENT", "SESSION_ID", "s1") sends
	 * JSON with DC_RECORD_TYPE SESSION_ID_EVENT and SESSION_ID s1. It uses sendBroadcast because
	 * that listener is registered on the context, not locally.
	 */
	public final void sendDcEvent(String type, String param, String value) 
	{
		
		try 
		{
			JSONObject eventJson = new JSONObject();			
			eventJson.put ("DC_RECORD_TYPE", type);
			eventJson.put(param, value);

            // Put the message into the intent
			Intent intent = new Intent("com.minonia.mct.transferCommand");
            intent.putExtra("COMMAND_ID", 9);
            intent.putExtra("DC_RECORD_DETAILS", eventJson.toString());

            sendBroadcast(intent);
		}
		catch (JSONException e) 
		{
			// A JSONException only drops this event; the caller sees no error.
			e.printStackTrace();
		}
	} 
	
}
