package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;

/**
 * Base of the splash screens, the app's entry: it starts the app as its first screen, starts the
 * launcher service (which connects to the transfer service) and then leaves through
 * startSplashDelay, which each splash implements.
 */
public abstract class MctStartupActivity extends MctAbstractStartupActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The entry screen starts the app itself (initActivity), instead of the onCreate of the
		// screens that need the app started before they open.
		initActivity(savedInstanceState, true);
		launcherWrapper.startTransfer();
		startSplashDelay();
	}

	/** Opens the landing screen once the splash has been shown and the service is connected. */
	protected abstract void startSplashDelay();
}
