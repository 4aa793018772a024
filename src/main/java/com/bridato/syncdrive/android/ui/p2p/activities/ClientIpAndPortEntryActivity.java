/*
 * Lets the user type the server's IPv4 address and port by hand and start the connection. Each
 * field's text watcher and focus listener pass both trimmed values to updateConnectButton, which
 * enables Connect only when both are valid. It also flags a field that is invalid, unfocused and
 * already edited. Connect shows a progress dialog and asks the remote service to prepare a p2p
 * transfer and send request 4. The reply arrives as a PIN_CREATED_ON_SERVER broadcast, which the
 * receiver registered between onResume and onPause turns into the PIN entry screen or a warning.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;

public class ClientIpAndPortEntryActivity extends ContentTransferBaseActivity implements View.OnClickListener {

	/**
	 * Created once in onResume and reused; it is registered in onResume and unregistered in
	 * onPause, so it only receives while the activity is in the foreground.
	 */
	private BroadcastReceiver pinReceiver;
	private Button connectButton;

	EditText ipAddressField;
	EditText portField;
	/**
	 * Each becomes true on the first non-empty text or the first focus loss; until then
	 * updateConnectButton shows no error for that field.
	 */
	boolean ipEdited = false;
	boolean portEdited = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitleRes(R.string.T);
		setContentView(R.layout.h);

		connectButton = (Button) findViewById(R.id.av);
		// Starts disabled because both fields begin empty and fail validation.
		connectButton.setEnabled(false);
		connectButton.setOnClickListener(this);

		ipAddressField = (EditText) findViewById(R.id.ag);
		ipAddressField.setFocusableInTouchMode(true);
		ipAddressField.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {
				// Clears any earlier error on each edit; updateConnectButton sets it again only if
				// the field is invalid and unfocused.
				ipAddressField.setError(null);
				String ip = ipAddressField.getText().toString().trim();
				String port = portField.getText().toString().trim();

				if (!ipEdited) {
					if (!TextUtils.isEmpty(ip)) {
						ipEdited = true;
					}
				}
				updateConnectButton(ip, port);
			}
		});
		ipAddressField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the field marks it edited even when empty, so an empty field gets its
				// error once focus moves away.
				if (!hasFocus) {
					String ip = ipAddressField.getText().toString().trim();
					String port = portField.getText().toString().trim();
					ipEdited = true;
					updateConnectButton(ip, port);
				}
			}
		});

		portField = (EditText) findViewById(R.id.aH);
		portField.setFocusableInTouchMode(true);
		portField.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				portField.setError(null);
				String ip = ipAddressField.getText().toString().trim();
				String port = portField.getText().toString().trim();

				if (!portEdited) {
					if (!TextUtils.isEmpty(port)) {
						portEdited = true;
					}
				}
				updateConnectButton(ip, port);
			}
		});

		portField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String ip = ipAddressField.getText().toString().trim();
					String port = portField.getText().toString().trim();
					portEdited = true;
					updateConnectButton(ip, port);
				}
			}
		});

		final TextView wifiSSIDTextView = (TextView) findViewById(R.id.bv);
		wifiSSIDTextView.setText(mMobileContentTransferUtils.getWifiSsid(this));
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (pinReceiver == null) {

			pinReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					dismissProgressDialog();
					// A missing extra counts as failure.
					final boolean result = intent.getBooleanExtra("result", false);
					if (result) {
						launchActivity(ClientPinEntryActivity.class);
					} else {
						startWarningActivity(getString(R.string.aY), getString(R.string.aX));
					}
				}
			};
		}
		
		// Must pair with the unregister in onPause; the action matches the one passed to
		// sendRequest in onClick.
		registerReceiver(pinReceiver, new IntentFilter("com.minonia.p2p.PIN_CREATED_ON_SERVER_INTENT"));
		recordLinkType("manual");
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(pinReceiver);
	}

	/**
	 * Example: "8080" passes, while "0" and "70000" fail the range check.
	 */
	private static boolean isValidPort(final String portStr) {
		try {
			int port = Integer.valueOf(portStr);
			// Range 1 to 65535 inclusive; empty or non-numeric text throws NumberFormatException
			// and is rejected.
			if (port > 65535 || port < 1) {
				return false;
			}
		} catch (NumberFormatException nfe) {
			return false;
		}

		return true;
	}

	private static boolean isValidIpv4(final String ipAddress) {

		if (ipAddress.length() > 0) {

			String[] split = ipAddress.split("\\.", -1);

			if (split.length != 4) {
				return false;
			}

			for (String s : split) {
				try {
					int num = Integer.valueOf(s);

					if ((num < 0) || (num > 255)) {
						return false;
					}
				} catch (NumberFormatException nfe) {
					return false;
				}
			}

			return true;
		}

		return false;
	}

	@Override
	protected Object getLogContext() {
		return "MCT_ManualEntryTarget";
	}
	
	protected final void updateConnectButton(String ip, String port) {
		final boolean isIpValid = ClientIpAndPortEntryActivity.isValidIpv4(ip);
		final boolean isPortValid = ClientIpAndPortEntryActivity.isValidPort(port);

		connectButton.setEnabled((isIpValid && isPortValid));

		// Flagged only when invalid, unfocused and already edited, so a field is not marked while
		// the user is still typing in it.
		if ((!isIpValid) && (!this.ipAddressField.isFocused()) && (ipEdited)) {
			this.ipAddressField.setError(this.getString(R.string.bT));
		}

		if ((!isPortValid) && (!this.portField.isFocused()) && (portEdited)) {
			this.portField.setError(this.getString(R.string.bV));
		}
	}
	
	@Override
	public void onClick(View view) {
		final String ip = ipAddressField.getText().toString().trim();
		final String port = portField.getText().toString().trim();
		showProgressDialogRes(R.string.eQ);
		// The button is enabled only after updateConnectButton accepted this port text, so
		// parseInt receives a value that has already parsed within 1 to 65535.
		final int portNumber = Integer.parseInt(port);
		
		try {
			// Both calls share one try; if either throws RemoteException, the progress dialog is
			// dismissed and the same warning the receiver shows for a false result appears.
			remoteService.prepareTransfer("p2p", ip, portNumber,
			                getResources().getBoolean(R.bool.v));
			remoteService.sendRequest(4, "someText",
			                "com.minonia.p2p.PIN_CREATED_ON_SERVER_INTENT");
		} catch (RemoteException e) {
			mLog.error("MCT_ManualEntryTarget", "Error on prepareTransfer()", e);
			dismissProgressDialog();
			startWarningActivity(getString(R.string.aY), getString(R.string.aX));
		}
	}
}
