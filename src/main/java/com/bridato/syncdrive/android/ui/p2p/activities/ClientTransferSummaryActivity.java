/*
 * Shows message-restore progress after a transfer and holds the next button until that restore
 * ends. The restore writes counts and totals into the "RESTORE_DETAILS" shared preferences.
 * onCreate registers a listener on them whose branches update the text and progress bar, start and
 * stop a helper service on some API levels, and re-enable next once messages finish or an error
 * key changes. onDestroy unregisters that listener. Pressing next stops any OTG transfer, sends
 * in-app feedback, and then either notifies the remote service and tries to auto-connect, or
 * records OTG data collection.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackAsyncTask;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractTransferSummaryActivity;
import com.bridato.syncdrive.android.ui.sync.android.op.restore.restoreDummyService;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;
import com.minonia.mct.sdk.otg.OTGManager;

import javax.inject.Inject;

public class ClientTransferSummaryActivity extends AbstractTransferSummaryActivity implements Constants {
	TextView						summaryView;
	protected ProgressBar			progressBar;
	/**
	 * Set only on API 16–18, by the first preference change of any key; it gates the
	 * helper-service branch of the listener.
	 */
	boolean							transferStarted;
	public SharedPreferences		preferences;
	Button							nextButton;
	private SharedPreferences.OnSharedPreferenceChangeListener	preferencesListener;

	@Inject
	protected DefaultMessagingAppUtils mDefaultMessagingAppUtils;
	
	/**
	 * The sms, mms, total and transferred counts are re-read from preferences on each change.
	 */
	long	smsCount	= 0, mmsCount = 0, totalCount = 0, transferredCount = 0, startTime = 0;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitleRes(R.string.transfer_summary_title);
		
		// The base for post_processing_time, which is sent in whole seconds: started at 1,000,000
		// ms and finished at 1,045,500 ms gives 45.
		startTime = System.currentTimeMillis();

		progressBar = (ProgressBar) findViewById(R.id.summary_progress);
        summaryView = (TextView) findViewById(R.id.summary_text);
        if (isTransferIncomplete()) {
            summaryView.setText(R.string.transfer_incomplete);
        }
		// Starts from the inherited totalMessagesTransferred; the listener later replaces it with
		// the sum of the sms and mms TOTALCOUNT values.
		totalCount = totalMessagesTransferred;

		if (getResources().getBoolean(R.bool.show_custom_title)) {
			if (getSupportActionBar() != null) {
				TextView title = (TextView) getWindow().getDecorView().findViewById(R.id.custom_title);
				if (title != null) {
                    title.setText(isTransferIncomplete() ? R.string.transfer_incomplete : R.string.transfer_complete);
                    title.setVisibility(isTransferIncomplete() ? View.VISIBLE : View.GONE);
				}

			}
		}

		nextButton = (Button) findViewById(R.id.summary_next_button);

		final int sdk = android.os.Build.VERSION.SDK_INT;
		mLog.debug(TAG, "prepare NEXT button os=%d, totalMessagesTransferred=%d", sdk, totalCount);

		// With messages to restore on API levels above KITKAT (19), next starts disabled and is
		// re-enabled only by the listener's end-of-messages or error branches.
		if (totalCount > 0) {
			if (sdk > Build.VERSION_CODES.KITKAT) {
				nextButton.setEnabled(false);

			}
		}

		// These debug lines log the restore's current state with sentinel defaults, -1 for counts
		// and -2 for totals, so a missing key can be told apart from a zero.
		preferences = getSharedPreferences("RESTORE_DETAILS", MODE_PRIVATE);
		mLog.debug(TAG, "RESTORE_INPROGRESS=%s", preferences.getString("RESTORE_INPROGRESS", "????"));
		mLog.debug(TAG, "RESTORE_sms.sync_COUNT=%d, RESTORE_sms.sync_TOTALCOUNT=%d",
				preferences.getLong("RESTORE_sms.sync_COUNT", -1), preferences.getLong("RESTORE_sms.sync_TOTALCOUNT", -2));
		mLog.debug(TAG, "RESTORE_mms.sync_COUNT=%d, RESTORE_mms.sync_TOTALCOUNT=%d",
				preferences.getLong("RESTORE_mms.sync_COUNT", -1), preferences.getLong("RESTORE_mms.sync_TOTALCOUNT", -2));
		mLog.debug(TAG, "RESTORE_ERROR=%s", preferences.getString("RESTORE_ERROR", "<err>"));
		mLog.debug(TAG, "RESOTRE_EXCEPTION=%s", preferences.getString("RESOTRE_EXCEPTION", "<sic! resotre???>"));

        preferencesListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
                mLog.debug(TAG, "Settings key changed:Key=%s", s);
                // On API 16–18 any key change marks the transfer as started, including the change
                // being handled now.
                if (sdk == 16 || sdk == 17 || sdk == 18) {
                    transferStarted = true;
                }
                if (s.equals("RESTORE_sms.sync_COUNT") || s.equals("RESTORE_mms.sync_COUNT")) {
                    // The first branch takes both the sms and mms count keys, so the
                    // helper-service branch below never sees them; in practice it acts only on the
                    // contacts and call-log counts.
                    if (sdk > 19) {
                        nextButton.setEnabled(false);
                    }
                    // The restore writes the total with each count; it may start after onCreate.
                    totalCount = sharedPreferences.getLong("RESTORE_sms.sync_TOTALCOUNT", 0L) + sharedPreferences.getLong("RESTORE_mms.sync_TOTALCOUNT", 0L);
                    smsCount = sharedPreferences.getLong("RESTORE_sms.sync_COUNT", 0L);
                    mmsCount = sharedPreferences.getLong("RESTORE_mms.sync_COUNT", 0L);
                    transferredCount = sharedPreferences.getLong("RESTORE_sms.sync_COUNT", 0L) + sharedPreferences.getLong("RESTORE_mms.sync_COUNT", 0L);
                    // Example: sms 40 and mms 10 against totals 30 and 20 give "50/50" on a new
                    // line after the messages_transferred text; the completion check then replaces
                    // that text with transfer_complete.
                    int progressCount = (int) (smsCount + mmsCount);
                    int total = (int) totalCount;
                    String messagesTransferred = getResources().getString(R.string.messages_transferred);
                    String progressstring = String.format("%d/%d", Integer.valueOf(progressCount), Integer.valueOf(total));
                    progressstring = "\n" + progressstring;
                    summaryView.setText(String.format("%s %s ", messagesTransferred, progressstring));
                    // setMax runs only for a positive total and setProgress only for a positive
                    // count, so zeros leave the bar as it was.
                    if (total > 0) {
                        progressBar.setMax(total);
                    }
                    if (progressCount > 0) {
                        progressBar.setProgress(progressCount);
                    }
                    // The first test compares the int-cast values and the second compares the
                    // longs; both must hold before the screen shows completion.
                    if (progressCount == total && transferredCount >= totalCount) {
                        summaryView.setText(R.string.transfer_complete);
                        if (android.os.Build.VERSION.SDK_INT > 19) {
                            nextButton.setEnabled(true);
                            mDataCollectionWrapper.getDataCollection().getFunctionalDuration().put("post_processing_time", (int) ((System.currentTimeMillis() - startTime) / 1000L));
                        }
                    }
                } else if (transferStarted && (s.equals("RESTORE_contacts.sync_COUNT") || s.equals("RESTORE_sms.sync_COUNT") || s.equals("RESTORE_mms.sync_COUNT") || s.equals("RESTORE_calllogs.sync_COUNT"))) {
                    // The helper service is started if it is not running, then stopped whenever
                    // the changed count is a multiple of 10 (10, 20, or 0), so a later count
                    // starts it again.
                    if (!restoreDummyService.isRunning) {
                        startService(new Intent(ClientTransferSummaryActivity.this, restoreDummyService.class));
                    }
                    if (s.equals("RESTORE_contacts.sync_COUNT") && sharedPreferences.getLong("RESTORE_contacts.sync_COUNT", 0L) % 10L == 0L) {
                        stopService(new Intent(ClientTransferSummaryActivity.this, restoreDummyService.class));
                    } else if (s.equals("RESTORE_sms.sync_COUNT") && sharedPreferences.getLong("RESTORE_sms.sync_COUNT", 0L) % 10L == 0L) {
                        stopService(new Intent(ClientTransferSummaryActivity.this, restoreDummyService.class));
                    } else if (s.equals("RESTORE_mms.sync_COUNT") && sharedPreferences.getLong("RESTORE_mms.sync_COUNT", 0L) % 10L == 0L) {
                        stopService(new Intent(ClientTransferSummaryActivity.this, restoreDummyService.class));
                    } else if (s.equals("RESTORE_calllogs.sync_COUNT") && sharedPreferences.getLong("RESTORE_calllogs.sync_COUNT", 0L) % 10L == 0L) {
                        stopService(new Intent(ClientTransferSummaryActivity.this, restoreDummyService.class));
                    }
                } else if (s.equals("RESTORE_CATEGORY_NAME_END")) {
                    // On API levels above 19, the end of the "messages.sync" category (matched
                    // ignoring case) gives back the default SMS app, enables next and records the
                    // elapsed time; the end of any other category only refreshes transferredCount.
                    if (sdk > 19) {
                        transferredCount = sharedPreferences.getLong("RESTORE_sms.sync_COUNT", 0L) + sharedPreferences.getLong("RESTORE_mms.sync_COUNT", 0L);
                        if (sharedPreferences.getString("RESTORE_CATEGORY_NAME_END", null).equalsIgnoreCase("messages.sync")) {
                            if (android.os.Build.VERSION.SDK_INT > 19) {
                                mDefaultMessagingAppUtils.restoreDefaultSmsApp();
                            }
                            nextButton.setEnabled(true);
                            mDataCollectionWrapper.getDataCollection().getFunctionalDuration().put("post_processing_time", (int) ((System.currentTimeMillis() - startTime) / 1000L));
                        }
                    }
                } else if (sdk > 19 && (s.equals("RESOTRE_EXCEPTION") || s.equals("RESTORE_ERROR"))) {
                    // An error or exception key ends the wait without checking counts: the default
                    // SMS app is given back and next is enabled.
                    if (android.os.Build.VERSION.SDK_INT > 19) {
                        mDefaultMessagingAppUtils.restoreDefaultSmsApp();
                    }
                    nextButton.setEnabled(true);
                    mDataCollectionWrapper.getDataCollection().getFunctionalDuration().put("post_processing_time", (int) ((System.currentTimeMillis() - startTime) / 1000L));
                }
            }
        };

		// the listener is kept in a field because SharedPreferences only holds it weakly
		preferences.registerOnSharedPreferenceChangeListener(preferencesListener);
		// The restore may have counted the messages before this screen listened.
		if (preferences.contains("RESTORE_sms.sync_COUNT")) {
			// Only the sms key is replayed, but the first branch it runs reads both the sms and
			// mms values and totals.
			preferencesListener.onSharedPreferenceChanged(preferences, "RESTORE_sms.sync_COUNT");
		}

		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setInstrumentationName("TransferSummaryView");
	}

	@Override
	protected void onDestroy() {
		// Both are set in onCreate; the check keeps onDestroy from failing if onCreate did not get
		// that far.
		if (preferences != null && preferencesListener != null) {
			preferences.unregisterOnSharedPreferenceChangeListener(preferencesListener);
		}
		super.onDestroy();
	}

	@Override
	protected final void initViews() {
		super.initViews();
		updateLabels();
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.transfer_summary;
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.summary_next_button) {


			// OTG transfers are stopped first and never take the finish-transfer path; they end
			// through recordOtgDataCollection instead.
			if (isOtgModeActive()) {
					OTGManager.initialize(getApplicationContext(), mLog, null).stopTransfer();
			}
			// The finish path needs finish_transfer_enabled and no active OTG mode; every other
			// case falls to the OTG data-collection branch.
			if (getResources().getBoolean(R.bool.finish_transfer_enabled) && !isOtgModeActive()) {
				if (getResources().getBoolean(R.bool.notify_user_finished)) {
					// sendUserFinished is a remote call, so it and tryAutoConnect run on a worker
					// thread; a null service skips only the notify step.
					new Thread(new Runnable() {
					    
					    @Override
					    public void run() {
					        if (remoteService != null) {
					            try {
					                remoteService.sendUserFinished();
                                } catch (RemoteException re) {
                                    mLog.error(TAG, "Error mServiceInterface.userFinished()", re, new Object[0]);
                                }
					        }
					        // Auto-connect is tried even when remoteService is null or
					        // sendUserFinished threw.
					        tryAutoConnect(mAutoConnectionHandler, true,false);
					    }
					}).start();
				}
				// Feedback is sent on this thread right after starting the worker, so it does not
				// wait for sendUserFinished.
				sendFeedback();
			} else {
				if (isOtgModeActive()) {
					recordOtgDataCollection();
				}
				// Both branches of the next button end here, so feedback is sent once for each
				// press.
				sendFeedback();
			}
		}
	}

	@Override
	protected final Object getLogContext() {
		return "MCT_TransferSummary";
	}

    private void sendFeedback() {
        // Runs as an AsyncTask over the current MobileContentTransfer, so sending feedback does
        // not block the click handler.
        InAppFeedbackAsyncTask inAppFeedback = new InAppFeedbackAsyncTask(mLog, getApplicationContext(), mPreferencesEndPoint, 0);
        inAppFeedback.execute(new MobileContentTransfer[] { mMobileContentTransfer });
    }

}
