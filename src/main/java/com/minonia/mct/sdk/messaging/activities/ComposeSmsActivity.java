package com.minonia.mct.sdk.messaging.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.messaging.MessagingUtils;
import com.minonia.mct.sdk.messaging.SmsMessageSender;
import com.minonia.mct.sdk.messaging.android.mms.MmsException;

/**
 * The compose screen of the default messaging app role (SENDTO sms:, smsto:, mms:, mmsto:):
 * shows the recipients, takes the text (prefilled from "sms_body") and sends it as SMS.
 */
public class ComposeSmsActivity extends Activity implements View.OnClickListener {

	private String[] recipients;
	private EditText bodyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compose_sms);

		recipients = MessagingUtils.getRecipients(getIntent().getData());
		((TextView) findViewById(R.id.compose_sms_recipients)).setText(TextUtils.join(", ", recipients));
		bodyView = (EditText) findViewById(R.id.compose_sms_body);
		bodyView.setText(getIntent().getStringExtra("sms_body"));
		findViewById(R.id.compose_sms_send).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		try {
			new SmsMessageSender(this, recipients, bodyView.getText().toString(), -1L).send(0L);
			finish();
		} catch (MmsException e) {
			Log.e("ComposeSmsActivity", "Failed to send the message", e);
		}
	}
}
