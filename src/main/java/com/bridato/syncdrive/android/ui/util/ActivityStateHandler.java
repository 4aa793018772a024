package com.bridato.syncdrive.android.ui.util;

import javax.inject.Inject;

/**
 * Handler of a screen's state. Only injected (as a Provider, into the application); nothing calls
 * it.
 */
public class ActivityStateHandler {

    @Inject
    public ActivityStateHandler() {
    }
}
