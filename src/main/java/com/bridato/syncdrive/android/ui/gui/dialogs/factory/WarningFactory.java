package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The warning screens' factory. Only injected (into the application); nothing calls it.
 */
@Singleton
public class WarningFactory {

    @Inject
    public WarningFactory() {
    }
}
