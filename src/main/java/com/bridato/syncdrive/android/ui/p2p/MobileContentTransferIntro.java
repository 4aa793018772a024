/*
 * Landing screen for content transfer. It shows a tutorial swiper that does not loop, send and
 * receive buttons, and a disclaimer with clickable links to the about, terms, privacy and, when a
 * resource flag allows, legal notice screens. The button listeners record the chosen mode in
 * static flags, check permissions, then call startSending or startContentTransfer; permission
 * screens report back through onActivityResult by request code. When OTG is supported, an instance
 * subscribes itself to OTGManager only if no listener is registered yet, and unsubscribes on
 * destroy. Removing the device before a successful transfer restarts the app from the splash
 * screen.
 */
package com.bridato.syncdrive.android.ui.p2p;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.model.util.SsidGetter;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientInventorySelectionActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTGenericSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctAboutActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctAbstractStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctLegalNotice;
import com.bridato.syncdrive.android.ui.p2p.activities.MctPrivacy;
import com.bridato.syncdrive.android.ui.p2p.activities.MctTermsOfService;
import com.bridato.syncdrive.android.ui.p2p.adapters.MctTutorAdapter;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiDirectUtils;
import com.bridato.syncdrive.android.ui.p2p.vouchers.MctVoucherEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.vouchers.VoucherHandler;
import com.minonia.android.ui.widgets.SwiperControl;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.mct.android.ui.MctLauncherWrapper;
import com.minonia.mct.sdk.otg.MtpClient;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.util.Log;

import javax.inject.Inject;

public class MobileContentTransferIntro extends MctAbstractStartupActivity implements MtpClient.Listener {

    /**
     * Set true by SendClickListener and cleared by ReceiveClickListener; being static, the value
     * is shared by every instance in the process.
     */
    public static boolean sendModeActive = false;

    public static boolean receiveModeActive = false;

    /**
     * Guards the OTGManager subscription so at most one instance is subscribed at a time; it is
     * set in onCreate and cleared in onDestroy only by the instance stored in otgListener.
     */
    public static boolean otgListenerRegistered = false;

    /**
     * The instance that owns the OTG subscription; onDestroy compares it with this, so a later
     * instance that never subscribed cannot remove the owner's listener.
     */
    public static MtpClient.Listener otgListener = null;

    private MctLauncherWrapper mctLauncher = null;

    @Inject
    DataCollectionWrapper dataCollectionWrapper;

    @Inject
    Log mLog;

    /**
     * The same key that onPause reports to page tracking and that the debug lines use.
     */
    @Override
    protected final Object getLogContext() {
        return "MCT_LandingPage";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mobile_content_transfer_intro);

        final SwiperControl swiperControl;
        final Button sendButton;

        swiperControl = (SwiperControl) findViewById(R.id.swiper_control);

        final MctTutorAdapter tutorAdapter = new MctTutorAdapter(this, getResources().getTextArray(
                R.array.mct_tutor_pages));

        // The tutorial stops at its last page instead of wrapping back to the first.
        tutorAdapter.setLoopEnabled(false);
        swiperControl.setAdapter(tutorAdapter);

        sendButton = (Button) findViewById(R.id.send_button);

        // In OTG mode the send button stays disabled and gets no listener, so only receive can be
        // used; the global OTG flag and its data collection record are set on each creation.
        if (isOtgModeActive()) {
            sendButton.setEnabled(false);
            DataCollection.otgTransfer = true;
            recordOtgDataCollection();
        } else {
            sendButton.setEnabled(true);
            final SendClickListener sendClickListener = new SendClickListener();
            sendClickListener.activity = this;
            sendButton.setOnClickListener(sendClickListener);
        }

        // The receive button is wired in both modes; the listeners get the activity through a
        // field instead of a constructor, so the field must be set before any click.
        final Button receiveButton = (Button) findViewById(R.id.receive_button);
        final ReceiveClickListener receiveClickListener = new ReceiveClickListener();
        receiveClickListener.activity = this;
        receiveButton.setOnClickListener(receiveClickListener);

        final TextView splashScreenDisclaimerLink = (TextView) findViewById(R.id.disclaimer_link);

        CharSequence htmlText = getString(R.string.mct_disclaimer);
        // Each pass styles the text between one token pair with link colour, underline and a click
        // handler, and the result of each pass is the input to the next, so all links end up in
        // one CharSequence.
        htmlText = SpanTokensHelper.applySpansBetweenTokens(htmlText, "**",
                new ForegroundColorSpan(getResources().getColor(R.color.link_color)),
                new UnderlineSpan(),
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // Navigate to About activity
                        final Intent aboutIntent = new Intent(getApplicationContext(), MctAboutActivity.class);
                        startActivity(aboutIntent);
                    }
                });

        htmlText = SpanTokensHelper.applySpansBetweenTokens(htmlText, "##",
                new ForegroundColorSpan(getResources().getColor(R.color.link_color)),
                new UnderlineSpan(),
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // Navigate to Terms of Service activity
                        final Intent termsOfServicesIntent = new Intent(getApplicationContext(), MctTermsOfService.class);
                        startActivity(termsOfServicesIntent);
                    }
                });

        htmlText = SpanTokensHelper.applySpansBetweenTokens(htmlText, "$$",
                new ForegroundColorSpan(getResources().getColor(R.color.link_color)),
                new UnderlineSpan(),
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // Navigate to Privacy activity
                        final Intent privacyIntent = new Intent(getApplicationContext(), MctPrivacy.class);
                        startActivity(privacyIntent);
                    }
                });

        // The legal notice pass runs only when the resource flag is on; otherwise the text reaches
        // setText without that link.
        if(getResources().getBoolean(R.bool.show_legal_notice)) {
            htmlText = SpanTokensHelper.applySpansBetweenTokens(htmlText, "11",
                    new ForegroundColorSpan(getResources().getColor(R.color.link_color)),
                    new UnderlineSpan(),
                    new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            // Navigate to Legal Notice activity
                            final Intent mctLegalNoticeIntent = new Intent(getApplicationContext(), MctLegalNotice.class);
                            startActivity(mctLegalNoticeIntent);
                        }
                    });
        }

        splashScreenDisclaimerLink.setText(htmlText);
        // Without LinkMovementMethod the TextView would draw the spans but not pass taps to the
        // ClickableSpan handlers.
        splashScreenDisclaimerLink.setMovementMethod(LinkMovementMethod.getInstance());

        if (isOtgSupported) {
            mLog.debug("MCT_LandingPage", "ActivityTracer : MobileContentTransferIntro doOTGSubscribe : "
                    + otgListenerRegistered);
            // Subscribes only when no instance holds the subscription, so recreating this activity
            // while an older instance is alive does not add a second listener.
            if (!otgListenerRegistered) {
                otgListenerRegistered = true;
                otgListener = this;
                OTGManager.initialize(this.getApplicationContext(), mLog, null).addListener(otgListener);
                mLog.debug("MCT_LandingPage", "ActivityTracer : MobileContentTransferIntro addListener subscribed: "
                        + otgListener);
            }
        }
        checkBatteryLevel();

        // Broadcasts update code 1 once the screen is set up; the click listeners send 3 and 4.
        MctUpdateBroadcast.send(MobileContentTransferIntro.this, 1, null, null, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Any progress dialog still showing is dismissed so it is not left attached to a destroyed
        // window.
        dismissProgressDialog();

        if(isOtgSupported){
            // Remove the Listener
            mLog.debug("MCT_LandingPage", "ActivityTracer : MobileContentTransferIntro doOTGUnSubscribe : "
                    + otgListenerRegistered);
            // Unsubscribes only if this instance is the registered one; otgListener is cleared
            // last so the debug line can still print it.
            if (otgListenerRegistered && otgListener == this) {
                otgListenerRegistered = false;
                OTGManager.initialize(this.getApplicationContext(), mLog, null).removeListener(otgListener);
                mLog.debug("MCT_LandingPage",
                        "ActivityTracer : MobileContentTransferIntro removeListener un-subscribed: " + otgListener);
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
        // Each time the screen leaves the foreground, the landing page is reported as hidden under
        // the getLogContext key.
        dataCollectionWrapper.getDataCollection()
                .getPages()
                .pageHidden("MCT_LandingPage".toString());
    }

    @Override
    protected final void startContentTransfer() {
        // startTransferSession runs first on every branch below.
        startTransferSession();
        if (isOtgModeActive()) {
            // USB OTG cable mode
            WifiDirectUtils.saveSsid(SsidGetter.getInstance().getSsid(
                    getApplicationContext(), mLog));
            this.launchActivity(ClientInventorySelectionActivity.class);
        } else {
            final VoucherHandler voucher = new VoucherHandler(this, mLog);
            // Vouchers are loaded only when supported, and the flow flag is read only after
            // loadVoucher has run. When the flow is on, the voucher entry screen is started in
            // place of the base-class transfer start.
            if (voucher.isVoucherSupported()) {
                voucher.loadVoucher();
                if (VoucherHandler.isVoucherFlowEnabled()) {
                    mLog.debug("MCT_LandingPage", "Voucher flow is enabled");
                    final Intent voucherEntryIntent = new Intent(getApplicationContext(),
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
        // Codes 6 and 7 are the send and receive listeners' permission requests: after telling the
        // permission helper, 6 resumes sending and 7 resumes the transfer start. Code 1 also
        // resumes the transfer start but skips onPermissionsGranted. If permissions are still
        // missing, nothing happens and the user stays on this screen.
        if (requestCode == 6) {
            if (mPermissionManager.isPermissionGranted(this, PermissionConstant.CONTENT_TRANSFER_PERMISSIONS)) {
                mPermissionHelper.onPermissionsGranted();
                startSending();
            }
        }else if (requestCode == 7) {
            if (mPermissionManager.isPermissionGranted(this, PermissionConstant.CONTENT_TRANSFER_PERMISSIONS)) {
                mPermissionHelper.onPermissionsGranted();
                startContentTransfer();
            }
        } else if(requestCode == 1){
            if (mPermissionManager.isPermissionGranted(this, PermissionConstant.CONTENT_TRANSFER_PERMISSIONS)) {
                startContentTransfer();
            }
        }
    }

    @Override
    public final void onDeviceAdded(final UsbDevice device, final MtpDevice mtpDevice) {
        mLog.debug("MCT_LandingPage".toString(),
                "ActivityTracer : MobileContentTransferIntro OTG deviceAdded " + device.getDeviceName());
    }

    @Override
    public final void onDeviceRemoved(final UsbDevice device, final MtpDevice mtpDevice) {
        // Records OTG status 305 if the download had been stopped, otherwise 304, before deciding
        // whether to restart.
        mDataCollectionWrapper.getDataCollection()
                .getOtg()
                .put("status", String.valueOf(isDownloadStopped ? 305 : 304));
        String transferStatus = mDataCollectionWrapper.getDataCollection().getFunctionalDuration().get("transfer_status");

        // When transfer_status is success, the status record above is the only effect; any other
        // status tears the app down.
        if(!transferStatus.equals("success")) {
            mLog.debug("MCT_LandingPage".toString(), "ActivityTracer : MobileContentTransferIntro OTG deviceRemoved");

            if (isOtgModeActive()) {
                OTGManager.getInstance().stopTransfer();
            }
            // Order matters: activities are finished and the app exited, the splash screen is
            // started in a new task, and only then does System.exit(0) end the process, so the
            // splash screen comes up in a new process.
            finishAllActivities();
            SyncDrive.exitApplication(this);
            final Intent intent = new Intent(getBaseContext(),
                    MCTGenericSplashStartupActivity.class);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            System.exit(0);
        }
    }

    @Override
    public final void enableButtons() {
        // View changes must run on the UI thread, so both toggles are posted with runOnUiThread
        // and callers on other threads can use this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((Button) findViewById(R.id.send_button)).setEnabled(true);
                ((Button) findViewById(R.id.receive_button)).setEnabled(true);
            }
        });
    }

    @Override
    public final void disableButtons() {
        // Mirrors enableButtons, disabling both buttons on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((Button) findViewById(R.id.send_button)).setEnabled(false);
                ((Button) findViewById(R.id.receive_button)).setEnabled(false);
            }
        });
    }
}
