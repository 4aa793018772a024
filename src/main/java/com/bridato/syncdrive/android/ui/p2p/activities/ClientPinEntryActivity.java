package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.widget.EditText;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.ui.R;
import com.minonia.p2p.utilities.QRCode;

/**
 * Reads a PIN from the entry field and uses it both to prepare the transfer and to resolve the
 * server address.
 */
public class ClientPinEntryActivity extends MctContentRetrievingAbstractActivity implements OnKeyListener {

	/**
	 * Set only when Enter goes down; resumeContentRetrieval resolves the server address from it,
	 * so it is null until then.
	 */
	String pin = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.client_pin_entry);
	     setActionBarTitleRes(R.string.pin_entry_title);

	     EditText pinEntry =  (EditText) findViewById(R.id.pin_entry_field);
	     pinEntry.setOnKeyListener(this);
	}


	@Override
	public void onResume() {
		super.onResume();
		setInstrumentationName("TargetAccessCodeView");
	}

	@Override
	protected final void onDownloadComplete() {
		//Do nothing
	}

	@Override
	protected final void resumeContentRetrieval() {
		// No QR code tells the source's OS here: the source's info does, so the screens leave out
		// the categories that OS doesn't send, as on the QR path.
		String os = downloadSourceInfo(null, 0, null, null, null).getOs();
		QRCode.Os sourceOs = QRCode.Os.unknown;
		for (QRCode.Os value : QRCode.Os.values()) {
			if (value.name().equalsIgnoreCase(os)) {
				sourceOs = value;
			}
		}
		qrCode = new QRCode(sourceOs, "", 0, "", "", "", "");
		downloadServerContent(null, 0, MobileContentTransferUtils.generateEncryptionKey(pin, false), getTransferContext());
	}

	/** The key the PIN gives, which the source took when it answered. */
	private String getTransferContext() {
		return MobileContentTransferUtils.generateEncryptionKey(pin, false);
	}



	@Override
	public final void onConnected(final int networkType) {
	}

	@Override
	protected final void showMessage(final String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected final String getWifiSsid() {
		return "";
		//Not applicable in this case
	}

	@Override
	protected final Object getLogContext() {
		return "MCT_PinEntryTarget";
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		 // If the event is a key-down event on the "enter" button
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
            (keyCode == KeyEvent.KEYCODE_ENTER)) {
          //Perform action on key press
          pin = ((EditText) v).getText().toString();
          // The remote calls run on a worker thread rather than the UI thread that delivers the
          // key event.
          Thread thread = (new Thread(new Runnable() {

			@Override
			public void run() {
				try {
                	remoteService.prepareTransfer(10000,pin);
                    if (remoteService.isTransferReady()) {
                    	resumeContentRetrieval();
                    } else {
                    	 // showWarning2 updates the UI, so it is posted back to the UI thread.
                    	 runOnUiThread(new Runnable() {

                             @Override
                             public void run() {
                                 showWarning2(getString(
                                                 R.string.pin_entry_failed));
                             }
                         });
                    }
                } catch (RemoteException re) {
                    // A failed remote call is logged and the user is warned.
                    mLog.error("ClientPinEntryActivity", "ERROR on prepareTransfer()", re, new Object[0]);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            showWarning2(getString(
                                            R.string.pin_entry_failed));
                        }
                    });
                }

			}
		}));
          thread.start();
          // Consuming the Enter key-down keeps it out of the field; every other key passes
          // through.
          return true;
        }

		return false;
	}


	@Override
	public final void onDisconnected() {
		onNoWifiConnection();
	}
}
