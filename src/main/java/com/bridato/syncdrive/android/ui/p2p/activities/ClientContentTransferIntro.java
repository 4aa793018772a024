/*
 * The landing screen for content transfer: onCreate builds a tutorial swiper, wires the send and
 * receive buttons, turns token-marked legal text into clickable links and registers one shared OTG
 * listener. The send button leads to startSending and the receive button to startContentTransfer;
 * when permissions are required and missing, each first launches the permission activity, and
 * onActivityResult resumes the same path once they are granted. The static otgSubscribed and
 * otgListener fields are shared by all instances, so only one instance is registered with
 * OTGManager at a time, and only that instance unregisters in onDestroy. startContentTransfer
 * picks between OTG inventory selection, voucher entry and the superclass transfer.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.model.util.SsidGetter;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.bridato.syncdrive.android.ui.p2p.adapters.MctTutorAdapter;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiDirectUtils;
import com.bridato.syncdrive.android.ui.p2p.vouchers.MctVoucherEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.vouchers.VoucherHandler;
import com.minonia.android.ui.widgets.SwiperControl;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.mct.sdk.otg.MtpClient;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.scope.ResourceManager;
import com.minonia.scope.ScopeHelper;
import com.minonia.util.Log;

import javax.inject.Inject;

public class ClientContentTransferIntro extends MctAbstractStartupActivity implements MtpClient.Listener {
	/**
	 * Shared by every instance; once set, later instances skip subscribing until the registered
	 * instance clears it in onDestroy.
	 */
	public static boolean otgSubscribed = false;
    /**
     * The instance registered with OTGManager; onDestroy compares it by identity so that a
     * different instance cannot remove it.
     */
    public static MtpClient.Listener otgListener = null;
	@Inject
	DataCollectionWrapper dataCollectionWrapper;

    @Inject
    Log mLog;
    
    @Override
	protected final Object getLogContext(){
		return "MCT_LandingPage";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitleRes(R.string.mct_intro_title);
		setContentView(R.layout.client_content_transfer_intro);
		final SwiperControl swiper = (SwiperControl) findViewById(R.id.tutor_swiper);
		// Tutorial pages come from a string array, and looping is off so swiping stops at the last
		// page.
		MctTutorAdapter tutorAdapter = new MctTutorAdapter(this, getResources().getTextArray(R.array.mct_tutor_pages));
		tutorAdapter.setLoopEnabled(false);
		swiper.setAdapter(tutorAdapter);

		Button startButton = (Button) findViewById(R.id.send_content_button);
		// In OTG mode the send button starts disabled and gets no click listener here.
		// enableButtons enables it.
		if (isOtgModeActive()) {
			startButton.setEnabled(false);
			// Marks the collected data as an OTG transfer before the OTG record is written.
			DataCollection.otgTransfer = true;
			recordOtgDataCollection();
		} else {
			startButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobileContentTransferIntro.receiveModeActive = false;
					MobileContentTransferIntro.sendModeActive = true;
					// The send path broadcasts update code 4, the receive path code 3 and onCreate
					// code 1.
					MctUpdateBroadcast.send(getApplicationContext(), 4, null, null, null);
					// Request code 6 ties this launch to onActivityResult, which calls
					// startSending once permissions are granted.
					if (mApiConfigManager.isPermissionsRequired() && !mPermissionManager.isPermissionGranted(ClientContentTransferIntro.this, PermissionConstant.SEND_PERMISSIONS)) {
						mActivityLauncher.launchPermissionActivity(ClientContentTransferIntro.this, 6, 1, true);
					} else {
						ClientContentTransferIntro.this.startSending();
					}
				}
			});
		}
		Button startSenderBtn = (Button) findViewById(R.id.start_sender_button);
		startSenderBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobileContentTransferIntro.sendModeActive = false;
				MobileContentTransferIntro.receiveModeActive = true;
				MctUpdateBroadcast.send(getApplicationContext(), 3, null, null, null);
				// Request code 7 makes onActivityResult resume with startContentTransfer after a
				// grant.
				if (mApiConfigManager.isPermissionsRequired() && !mPermissionManager.isPermissionGranted(ClientContentTransferIntro.this, PermissionConstant.RECEIVE_PERMISSIONS)) {
					mActivityLauncher.launchPermissionActivity(ClientContentTransferIntro.this, 7, 1, true);
				} else {
					final Resources r = getResources();
					// With the scope check turned off in resources, the transfer starts at once
					// and skips the dialog and the delay.
					if (Boolean.valueOf(r.getBoolean(R.bool.scope_check_enabled))) {
						showProgressDialogRes(R.string.please_wait);
						// The handler is built on the click's thread, so the runnable runs 250 ms
						// later on that same thread, after the progress dialog is shown.
						final Handler mHandler = new Handler();
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								final String resourcesTo = getFilesDir().getPath();
								// Example: a files dir of "/x/files" gives the scope dir
								// "/x/files/Resources" and the file name "/x/files/Resources/www".
								final String SCOPE_FILE_DIR = resourcesTo + "/Resources";
								final String SCOPE_FILE_NAME = SCOPE_FILE_DIR + "/www";
								// Prepare the scope resources under the files directory
								final ResourceManager mResourceManager = new ResourceManager(resourcesTo, getBaseContext());
								mResourceManager.extractResources("Resources", 0);
								// Stays false unless the scope-app flag is set, both ids are
								// non-empty, the helper initializes and the device is allowed
								// after the check.
								boolean bGetScopeStatus = false;
								Boolean isScopeAppBoolValue = r.getBoolean(R.bool.is_scope_app);
								String CLIENT_UID_VALUE = r.getText(R.string.client_uid).toString();
								String CLIENT_AFID_VALUE = r.getText(R.string.client_afid).toString();
								if (isScopeAppBoolValue && CLIENT_UID_VALUE != null && CLIENT_AFID_VALUE != null
										&& !CLIENT_UID_VALUE.isEmpty() && !CLIENT_AFID_VALUE.isEmpty()) {
									String currentNumber = manualMdn;
									// A null or empty manualMdn falls back to the fixed user id.
									String userId = currentNumber == null || currentNumber.isEmpty() ? "5555550100" : currentNumber;
									ScopeHelper mScopeHelper = new ScopeHelper(getBaseContext(), SCOPE_FILE_NAME,
											SCOPE_FILE_DIR, resourcesTo, userId);
									if (mScopeHelper.initialize()) {
										mScopeHelper.doScopeCheck();
										if (ScopeHelper.isDeviceAllowed()) {
											bGetScopeStatus = true;
										}
									}
								} else
									bGetScopeStatus = false;
								// The dialog is closed before either outcome, so a failed check
								// does not leave it on screen.
								dismissProgressDialog();

								if (bGetScopeStatus) startContentTransfer();
								else showWarning(getString(R.string.scope_check_failed));
							}
						}, 250);
					} else
						startContentTransfer();
				}
			}
		});


		TextView descriptionSource = (TextView) findViewById(R.id.description_source);
		final int linkColor = getResources().getColor(R.color.link_color);
		CharSequence legal = getString(R.string.mct_legal_links);
		// Each call wraps the text between a pair of the given tokens in a link: "**" opens About,
		// "##" Terms of Service, "$$" Privacy and, only when show_legal_notice is set, "11" the
		// Legal Notice. All links share the underline and linkColor.
		CharSequence helpText = SpanTokensHelper.applySpansBetweenTokens(legal,
				"**", new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						Intent aboutMct = new Intent(getApplicationContext(), MctAboutActivity.class);
						startActivity(aboutMct);
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						ds.setUnderlineText(true);
						ds.setColor(linkColor);
					}

				}
		);

		helpText = SpanTokensHelper.applySpansBetweenTokens(helpText,
				"##", new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						Intent tos = new Intent(getApplicationContext(), MctTermsOfService.class);
						startActivity(tos);
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						ds.setUnderlineText(true);
						ds.setColor(linkColor);
					}

				}
		);

		helpText = SpanTokensHelper.applySpansBetweenTokens(helpText,
				"$$", new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						Intent pp = new Intent(getApplicationContext(), MctPrivacy.class);
						startActivity(pp);
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						ds.setUnderlineText(true);
						ds.setColor(linkColor);
					}

				});
		if (getResources().getBoolean(R.bool.show_legal_notice)) {
			helpText = SpanTokensHelper.applySpansBetweenTokens(helpText,
					"11", new ClickableSpan() {
						@Override
						public void onClick(View widget) {
							Intent legal = new Intent(getApplicationContext(), MctLegalNotice.class);
							startActivity(legal);
						}
	
						@Override
						public void updateDrawState(TextPaint ds) {
							ds.setUnderlineText(true);
							ds.setColor(linkColor);
						}
	
					});
		}
		descriptionSource.setText(helpText);
		// Without LinkMovementMethod, taps would not reach the ClickableSpans.
		descriptionSource.setMovementMethod(LinkMovementMethod.getInstance());

		if (isOtgSupported) {
			mLog.debug(getLogContext().toString(),
					"ActivityTracer : MobileContentTransferIntro doOTGSubscribe : "+otgSubscribed);
			// Only the first instance subscribes; while the flag stays set, later instances
			// neither add a listener nor replace otgListener.
			if (!otgSubscribed) {
				otgSubscribed = true;
                otgListener = this;
				OTGManager mgr = OTGManager.initialize(getApplicationContext(), mLog, null);
				mgr.addListener(otgListener);
				mLog.debug(getLogContext().toString(), "ActivityTracer : MobileContentTransferIntro addListener subscribed: "+otgListener);
			}
		}

        checkBatteryLevel();

        MctUpdateBroadcast.send(this, 1, null, null, null);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes any dialog left from the delayed scope check, so it does not outlive the
		// activity.
		dismissProgressDialog();
		if (isOtgSupported) {
            mLog.debug(getLogContext().toString(),
                    "ActivityTracer : MobileContentTransferIntro doOTGUnSubscribe : "+otgSubscribed);
			// Only the instance that subscribed removes the listener and clears it.
			if (otgSubscribed && otgListener == this) {
				otgSubscribed = false;
				OTGManager mgr = OTGManager.initialize(getApplicationContext(), mLog, null);
				mgr.removeListener(otgListener);
				mLog.debug(getLogContext().toString(), "ActivityTracer : MobileContentTransferIntro removeListener un-subscribed: "+otgListener);
                // Cleared after removal, so the next instance can subscribe on a clean state.
                otgListener = null;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
	protected void onPause() {
		super.onPause();
		dataCollectionWrapper.getDataCollection().getPages().pageHidden(getLogContext().toString());
	}
	 
	 @Override
	protected final void startContentTransfer() {
		// A new transfer session starts first on every path.
		startTransferSession();
		// OTG mode saves the current SSID through WifiDirectUtils and goes straight to inventory
		// selection, with no voucher handling.
		if (isOtgModeActive()) {
			final String SSID = SsidGetter.getInstance().getSsid(getApplicationContext(), mLog);
			WifiDirectUtils.saveSsid(SSID);
			launchActivity(ClientInventorySelectionActivity.class);
		} else {
			VoucherHandler vh = new VoucherHandler(this, mLog);
			// When processVoucher returns true, the voucher is shown and the flow moves to the
			// voucher entry screen if that flow is enabled, else to the superclass transfer. When
			// it returns false, the superclass transfer runs directly.
			if (vh.processVoucher()) {
				vh.showVoucher();
				if (VoucherHandler.isVoucherFlowEnabled()) {
					mLog.debug(getLogContext().toString(),"Voucher flow is enabled");
					Intent voucherEntryIntent = new Intent(getApplicationContext(),
					MctVoucherEntryActivity.class);
					startActivity(voucherEntryIntent);
				} else {
					super.startContentTransfer();
				}

			} else {
			super.startContentTransfer();
			}
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 6) {
            if (mPermissionManager.isPermissionGranted(this, PermissionConstant.COMMON_PERMISSIONS)) {
            mPermissionHelper.onPermissionsGranted();
            startSending();}
        } else if (requestCode == 7) {
            if (mPermissionManager.isPermissionGranted(this, PermissionConstant.COMMON_PERMISSIONS)) {
            	mPermissionHelper.onPermissionsGranted();
            	startContentTransfer();
            }
        } else if (requestCode == 1) {
            if (mPermissionManager.isPermissionGranted(this, PermissionConstant.COMMON_PERMISSIONS)) {
                startContentTransfer();
            }
        }
    }
	
	@Override
	public final void onDeviceAdded(UsbDevice device, MtpDevice mtpDevice) {
        mLog.debug(getLogContext().toString(),
                "ActivityTracer : MobileContentTransferIntro"
                        +" OTG deviceAdded " + device.getDeviceName());
	}
	
	@Override
	public final void onDeviceRemoved(UsbDevice device, MtpDevice mtpDevice) {
	    
	    // Records the OTG status as a string, for example "304" when isDownloadStopped is false
	    // and "305" when it is true.
	    mDataCollectionWrapper.getDataCollection().getOtg().put("status",
	            (isDownloadStopped ? 305 : 304) + "");
		// Teardown runs only when transfer_status is not "success": stop the OTG transfer in OTG
		// mode, finish the activities, exit the app, start the splash screen in a new task and end
		// the process.
		if (!mDataCollectionWrapper.getDataCollection().getFunctionalDuration().get("transfer_status").equals("success")) {
            mLog.debug(getLogContext().toString(),
                    "ActivityTracer : MobileContentTransferIntro OTG deviceRemoved");
            if (isOtgModeActive()){
                OTGManager.getInstance().stopTransfer();
            }
            finishAllActivities();
			SyncDrive.exitApplication(this);
			Intent intentGrandParent = new Intent(getBaseContext(), ClientSplashStartupActivity.class);
			intentGrandParent.addCategory(Intent.CATEGORY_HOME);
			intentGrandParent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentGrandParent);
			System.exit(0);
		}
	}
	
	@Override
	public final void enableButtons() {
		// Enable button
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Button cmdSendContent = (Button) findViewById(R.id.send_content_button);
				cmdSendContent.setEnabled(true);
				Button cmdStartSender = (Button) findViewById(R.id.start_sender_button);
				cmdStartSender.setEnabled(true);
			}
		});
	}
	
	@Override
	public final void disableButtons() {  
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Button cmdSendContent = (Button) findViewById(R.id.send_content_button);
				cmdSendContent.setEnabled(false);
				Button cmdStartSender = (Button) findViewById(R.id.start_sender_button);
				cmdStartSender.setEnabled(false);
			}
		});
	}
}
