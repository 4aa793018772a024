/*
 * Asks the user whether to make this app the default SMS app. When the activity is not exiting,
 * onCreate builds the question screen and attaches both buttons to this activity. The positive
 * button asks the system to change the default and sets a flag. The next onResume, after returning
 * from the system prompt, compares the default SMS package with this app, sets the result to OK or
 * CANCELED, and finishes. Any other button sets CANCELED and shows a warning dialog; its positive
 * button finishes, and its other button leaves the question on screen.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.android.ui.widgets.DialogButtons;
import com.minonia.android.ui.widgets.DialogTitle;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;

import javax.inject.Inject;

@SuppressLint("NewApi")
public class SetDefaultMessagingAppQuestionActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set only after the change request, so the first onResume after onCreate does not finish the
     * activity.
     */
    private boolean awaitingDefaultResult = false;

    @Inject
    protected DefaultMessagingAppUtils mDefaultMessagingAppUtils;

    @Inject
    protected ToastFactory mToastFactory;

    @Inject
    DialogFactory mDialogFactory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When isExiting() is true no layout is set and no listeners are attached.
        if (!isExiting()) {
            setContentView(R.layout.x);

            ((DialogTitle) findViewById(R.id.bd)).setTitle(R.string.ea);

            TextView tv = (TextView) findViewById(R.id.L);
            tv.setText(Html.fromHtml(getString(R.string.eA,
                    getString(R.string.d))));

            // When the app name string equals this literal, the message count and hint are hidden;
            // otherwise both are shown.
            if (!getString(R.string.d).contentEquals("Example Carrier App")) {

                TextView messagesCount = (TextView) findViewById(R.id.M);
                // The count comes from the "messages_count" extra and is 0 when the extra is
                // missing.
                messagesCount.setText(getString(R.string.eB,
                        getIntent().getIntExtra("messages_count", 0)));
                messagesCount.setVisibility(View.VISIBLE);

                TextView messagesHint = (TextView) findViewById(R.id.N);
                messagesHint.setText(getString(R.string.eC));
                messagesHint.setTypeface(null, Typeface.ITALIC);
                messagesHint.setVisibility(View.VISIBLE);
            } else {
                ((TextView) findViewById(R.id.M)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.N)).setVisibility(View.GONE);
            }

            DialogButtons buttons = (DialogButtons) findViewById(R.id.r);
            buttons.setPositiveButton(getString(R.string.eE), this);
            buttons.setNegativeButton(getString(R.string.ex), this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After the system prompt closes, this reports RESULT_OK only if this package is now the
        // default SMS app.
        if (awaitingDefaultResult) {
            if (getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
                setResult(Activity.RESULT_OK);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Any click not on this id, including the negative button, takes the warning path below.
        if (v.getId() == R.id.bp) {
            DefaultMessagingAppUtils.requestDefaultSmsChange(getApplicationContext(),
                    getPackageName());
            awaitingDefaultResult = true;
        } else {
            // The result is set before the dialog, so a later finish from the dialog reports
            // CANCELED.
            setResult(Activity.RESULT_CANCELED);
            DialogListener listener = new DialogListener() {
                @Override
                public void onPositiveButtonPressed() {
                    finish();
                    super.onPositiveButtonPressed();
                }
            };
            // A listener with no overrides, so its button only closes the dialog and the question
            // stays open.
            DialogListener cancelListener = new DialogListener() {
            };
            DialogDetails dd = new DialogDetails(
                    this,
                    DialogDetails.MessageType.WARNING,
                    getString(R.string.db),
                    getString(R.string.da),
                    getString(R.string.eF),
                    listener,
                    getString(R.string.f),
                    cancelListener
            );

            AlertDialog dialog = DialogFactory.createDialog(dd);

            dialog.setOwnerActivity(this);
            dialog.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // Consuming the back key means the user must answer with one of the buttons to leave.
            return true; //make the Activity not to get killed when BackButton tapped.
        }
        return super.onKeyDown(keyCode, event);  //normal implementation
    }
}
