package com.bridato.syncdrive.android.ui.gui.activities;

/**
 * Base of the screens outside the transfer flow (dialog-like screens, feedback): the app's common
 * screen handling of RootActivity without the transfer service.
 */
public abstract class BaseActivity extends RootActivity {
}
