/*
 * Drives the target side of a running transfer. onCreate registers the activity once as an OTG
 * device listener through a static flag, then on the UI thread starts the OTG transfer when OTG
 * mode is active, stops the Mct threads and calls onTransferReady. Device-removal and
 * connection-loss events open a WarningResultActivity for a result, and warningShowing keeps a
 * second warning from opening while one is up. onActivityResult then stops the transfer, records
 * failure metrics, and either finishes with status 201 or exits the app. finishWithResult stores
 * the stop reason in the RESTORE_DETAILS preferences, picks the next screen and stops the Mct
 * threads on a background thread.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackActivity;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackCommentsFragment;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractTargetTransferInProgressActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningResultActivity;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.otg.MtpClient;
import com.minonia.mct.sdk.otg.OTGManager;

/**
 * Transfer in progress activity for the target device
 *
 */
public class ClientInProgressActivity extends AbstractTargetTransferInProgressActivity
                                      implements MtpClient.Listener {

	/**
	 * Shared by all instances, so an instance created while another is subscribed does not add a
	 * second listener.
	 */
	public static boolean otgSubscribed = false;
	/**
	 * Kept alongside the flag so that only the instance that was added removes itself in
	 * onDestroy.
	 */
	public static com.minonia.mct.sdk.otg.MtpClient.Listener otgListener = null;
	/**
	 * Both request codes are compile-time constants, which lets onActivityResult use them as
	 * switch case labels; they tell the connection-lost warning apart from the OTG-disconnect
	 * warning.
	 */
	private final int connectionLostRequestCode = 0x1001;
	private final int otgDisconnectRequestCode = 0x1002;
	/**
	 * Set in relaunchApp and read by reportTransferMetrics to measure elapsed time.
	 */
	private long transferStartTime = 0;
    public SharedPreferences restorePrefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * True while a WarningResultActivity launched by this class is open; checked before launching
     * another and reset in onActivityResult for any request code.
     */
    private boolean warningShowing;

	
	@Override
	protected Object getLogContext() {
		return "MCT_TransferProgressTarget";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLog.debug(tag,"ActivityTracer : ClientInProgressActivity doOTGSubscribe : " + otgSubscribed );
		
		// Only the first instance subscribes; the flag stays set until that same instance is
		// destroyed.
		if(!otgSubscribed)
		{
			otgSubscribed = true;
			otgListener = this;
			
			OTGManager.initialize( getApplicationContext(), mLog, null).addListener( otgListener );
			
			mLog.debug(tag,"ActivityTracer : ClientInProgressActivity addListener subscribed: " + otgListener );
		}


        // Posted to the UI thread; the OTG transfer starts first, then the Mct threads stop, then
        // onTransferReady runs.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {

                if (isOtgModeActive())
                    OTGManager.initialize(getApplicationContext(), mLog, null).startTransfer();

                Mct.getInstance().stopThreads();
                onTransferReady();
            }
        });
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Unsubscribing happens on every destroy, since onCreate subscribes whether or not OTG is
		// supported.
		{
			mLog.debug(tag,"ActivityTracer : ClientInProgressActivity doOTGUnSubscribe : " + otgSubscribed );
			
			// Both checks are needed: an instance that did not subscribe must neither clear the
			// shared flag nor remove another instance's listener.
			if(otgSubscribed && otgListener == this)
			{
				otgSubscribed = false;
				
				OTGManager.initialize( getApplicationContext(), mLog, null).removeListener( otgListener );
							
				mLog.debug(tag,"ActivityTracer : ClientInProgressActivity removeListener un-subscribed: " + otgListener );
				otgListener=null;			
			}
		}		

	}

	@Override
	protected void onStop() {

		super.onStop();
	}


	@Override
	public void onDeviceAdded(UsbDevice device, MtpDevice mtpDevice) {

        mLog.debug(getLogContext().toString(), "ActivityTracer : ClientInProgressActivity OTG deviceAdded " + device.getDeviceName());

	}

	@Override
	public void onDeviceRemoved(UsbDevice device, MtpDevice mtpDevice) {

        //OTG device is disconnected
        mLog.debug(getLogContext().toString(), "ActivityTracer : ClientInProgressActivity OTG deviceRemoved");

                // With OTG active, a removal stops the OTG transfer and shows the OTG-disconnect
                // warning; otherwise it is handled as a lost peer connection.
                if(isOtgModeActive()) {
                    OTGManager.getInstance().stopTransfer();

                    if(!warningShowing) {
                        warningShowing = true;

                        runOnUiThread(new Runnable() {
                                          @Override
                                          public void run() {
                                              mLog.debug(tag, "showOTGDeviceDisconnected - TARGET");
                                              String title = getString(R.string.cV);
                                              String body = getString(R.string.cU);

                                              Intent intentWarning = new Intent(getApplicationContext(), WarningResultActivity.class);
                                              intentWarning.putExtra("TITLE_FULL", title);
                                              intentWarning.putExtra("BODY_FULL", body);
                                              // The result comes back to onActivityResult under
                                              // otgDisconnectRequestCode, where RESULT_OK exits
                                              // the application.
                                              startActivityForResult(intentWarning, otgDisconnectRequestCode);
                                              }
                                          });

                    }
                }else {
                    showConnectionLost();
                }

	}

	@Override
	public void disableButtons() {
	}

	@Override
	public void enableButtons() {
	}

	/**
	 * Returns a constant true to every caller.
	 */
	@Override
	protected boolean isConnectedToPeer() {
		return true;
	}

	/**
	 * Returns a constant true to every caller.
	 */
	@Override
	protected boolean isTransferCancelled() {
		return true;
	}

	/**
	 * Starts the transfer clock, installs the progress layout, enables stop and resets
	 * TRANSFER_STOP_REASON to 0; commit writes synchronously, so the reset is stored before the
	 * method returns.
	 */
	@Override
	protected void relaunchApp() {
		transferStartTime = System.currentTimeMillis();
		setContentView(R.layout.k);
		setStopEnabled(true);
		etaSuffix = getString(R.string.cv);

        restorePrefs = getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
        prefsEditor = restorePrefs.edit();
        prefsEditor.putInt("TRANSFER_STOP_REASON",0);
        prefsEditor.commit();
	}

	@Override
	protected void showConnectionLost() {
        // The flag prevents a second warning while one is open, for example when a device removal
        // and a connection loss both fire.
        if(!warningShowing) {
            warningShowing = true;


            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLog.debug(tag, "showConnectionLostDialog - TARGET");
                    String title = getString(R.string.do_);
                    String body = getString(R.string.dn);

                    Intent intentWarning = new Intent(getApplicationContext(), WarningResultActivity.class);
                    intentWarning.putExtra("TITLE_FULL", title);
                    intentWarning.putExtra("BODY_FULL", body);
                    // Handled under connectionLostRequestCode: the transfer stops, failure metrics
                    // are recorded and finishWithResult(201) runs, whatever resultCode the warning
                    // returns.
                    startActivityForResult(intentWarning, connectionLostRequestCode);
                }
            });
        }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLog.i(tag, "onActivityResult(): requestCode=%d, resultCode=%d", requestCode, resultCode);
        switch (requestCode) {
            case connectionLostRequestCode:
                stopTransfer();
                reportTransferMetrics("failure");
                finishWithResult(201);
                break;
            case otgDisconnectRequestCode:
                stopTransfer();
                reportTransferMetrics("failure");
                // Only RESULT_OK exits the app; any other result only stops the transfer and
                // leaves this activity open.
                if(resultCode == RESULT_OK){
                    SyncDrive.exitApplication(getApplicationContext());
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
        // Reset after every result, including codes passed to the superclass, so a later event can
        // show a new warning.
        warningShowing = false;
    }

	@Override
	protected void setStopEnabled(final boolean enabled) {
		// Only the action bar title changes; enabled picks one string resource and disabled the
		// other.
		if(enabled) {
			setActionBarTitleRes(R.string.ds);
		} else {
			setActionBarTitleRes(R.string.dr);
		}
	}

	@Override
	protected int[] getProgressMessages() {
		return new int[] { R.string.aP, R.string.aQ };
	}

	@Override
	protected void onStopRequested() {

		// Only the positive button carries a handler; it shows a toast and calls stopTransfer2.
		DialogInterface.OnClickListener positiveButtonHandler = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton) {
				Toast.makeText(ClientInProgressActivity.this, getString(R.string.aO), Toast.LENGTH_SHORT).show();
				stopTransfer2();
			}
		};

		AlertDialog dialog = DialogFactory.createDialog(new DialogDetails(
				this, MessageType.WARNING, getString(R.string.aM),
				getString(R.string.aN),
				getString(R.string.eb), null,
				getString(R.string.eT), positiveButtonHandler));
		dialog.setOwnerActivity(this);
		dialog.show();
	}

	@Override
	protected void onCloseRequested() {
		final AlertDialog dialog = DialogFactory.createDialog(new DialogDetails(this, MessageType.WARNING,
				getString(R.string.bu),
				getString(R.string.by),
				getString(R.string.ee), null));
		dialog.setOwnerActivity(this);
		dialog.show();

		// The runnable closes the dialog on its own if it is still showing when the delay ends.
		final Handler handler = new Handler();
		final Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		};

		// Any dismissal, whether by the user or by the runnable, removes the pending runnable so
		// it cannot fire after the dialog is gone.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				handler.removeCallbacks(runnable);
			}
		});

		// 10000 ms means the dialog closes itself after 10 seconds.
		handler.postDelayed(runnable, 10000);
	}

	/**
	 * Status 201 comes from the connection-lost path, and 205 is treated as a cancel and reported
	 * as "cancel".
	 */
	@Override
	protected void finishWithResult(int statusCode) {

        // Saved before any navigation, so the stop reason is stored even when this activity
        // finishes.
        restorePrefs = getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
        prefsEditor = restorePrefs.edit();
        prefsEditor.putInt("TRANSFER_STOP_REASON", statusCode);
        prefsEditor.commit();


        mDataCollectionWrapper.getDataCollection().getFunctionalDuration().put("stop_reason", statusCode);


        if (statusCode == 205) {
            reportTransferMetrics("cancel");
		}

        // Checked in order: R.bool.j always wins; the feedback screen needs R.bool.t and status
        // 205; the summary needs 201 plus equal R.string.j and R.string.a; anything else opens the
        // stopped summary, clears the task and finishes. Example: 205 with both booleans false
        // goes to the stopped summary.
        if (getResources().getBoolean(R.bool.j)) {
			onTransferDone();
		} else if (getResources().getBoolean(R.bool.t) && statusCode == 205) {
			try {
				final Intent inappFeedBackIntent = new Intent(this, InAppFeedbackActivity.class);
				// A failure to start the feedback screen is caught and only logged.
				inappFeedBackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				inappFeedBackIntent.putExtra("name", InAppFeedbackCommentsFragment.TAG);
				inappFeedBackIntent.putExtra("feedback_type", 3);
				startActivity(inappFeedBackIntent);
			} catch (Exception e) {
				mLog.debug(tag, "Error starting activity", new Object[]{e});
			}

		} else if (statusCode == 201 
					&& this.getString(R.string.j).equalsIgnoreCase(this.getString(R.string.a)) ) {


			launchActivity(ClientTransferSummaryActivity.class);
		} else {
			final Intent intent = new Intent(this, ClientTransferStoppedSummaryActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
		
		// Runs off the UI thread; outside OTG mode it waits 1000 ms before stopping the Mct
		// threads and updating stats, and an interrupt only ends that wait early.
		final Thread thread = new Thread() {
			@Override
			public void run() {
				if (!isOtgModeActive()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
				Mct.getInstance().stopThreads();
				updateContentTransferStats();
			}
		};
		thread.start();
	}

    /**
     * Example: started at 1000 ms and finished at 66500 ms gives 65500 ms, which integer division
     * by 1000 turns into 65 seconds. The long difference is cast to int before dividing.
     */
    private void reportTransferMetrics(String status) {
        long transferCompleteTime = System.currentTimeMillis();
        mDataCollectionWrapper.getDataCollection().getFunctionalDuration().put("total_transfer_time", (int) (transferCompleteTime - transferStartTime) / 1000);
        mDataCollectionWrapper.getDataCollection().getFunctionalDuration().put("transfer_status", status);
    }

    /**
     * Records success metrics before moving to the summary screen.
     */
    @Override
	protected void onTransferDone() {
        reportTransferMetrics("success");
		launchActivity(ClientTransferSummaryActivity.class);
	}
}
